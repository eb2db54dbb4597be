package com.zenrifen;

import standin.HttpStandIn;

import com.zenrifen.config.ScheduleTask;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class TrackIngestV2Test extends ServiceTestBase {

    @Test
    void stopRaisesAWarningWithItsTracksModelRowRecordingAndVideoCheck() throws Exception {
        insertRoads();
        // This camera sits at 3300 in the up direction, and its device id must appear in the
        // /checkWarning body checked below.
        jdbcTemplate.update("INSERT INTO camera (id, device_id, name, distance, orientation) VALUES (1, '34020000001320000001', 'K4', 3300, 1)");

        feedStop("v2", "S2", dataStart());

        assertThat(count("SELECT COUNT(*) FROM data_log")).isEqualTo(24);
        assertThat(redisTemplate.opsForValue().get("alive")).isEqualTo(1);
        assertThat(redisTemplate.opsForValue().get("carTrackDTO").toString()).contains("S2-other");
        await().until(() -> count("SELECT COUNT(*) FROM exp_warning WHERE type = 1 AND temp_id = 'S2'") == 1);
        Map<String, Object> warning = jdbcTemplate.queryForMap("SELECT * FROM exp_warning WHERE temp_id = 'S2'");
        assertThat(warning.get("message").toString()).startsWith("[单车停车预警]上行K4+");
        assertThat(warning.get("upgrade")).isEqualTo(0);
        // the tracks are written after the warning, on the model's callback thread
        await().untilAsserted(() -> assertThat(count("SELECT COUNT(*) FROM car_track WHERE exp_warning_id = ?", warning.get("id"))).isEqualTo(18));
        assertThat(count("SELECT COUNT(*) FROM dot_data WHERE result = 1 AND value_str LIKE '%S2%'")).isEqualTo(1);
        await().until(() -> !HttpStandIn.received("/checkWarning").isEmpty());
        // In the body the warning id appears as a JSON number and the device id is wrapped in
        // underscores.
        assertThat(HttpStandIn.received("/checkWarning").get(0)).contains("\"expWarningId\":" + warning.get("id"), "_34020000001320000001_");
    }

    @Test
    void framesOlderThanThreeSecondsAreDropped() throws Exception {
        insertRoads();
        // The queue is static and so shared by all tests; clearing it lets the emptiness check
        // below reflect only this batch.
        ScheduleTask.upCarTrackQueue.clear();
        LocalDateTime end = dataStart();
        postBatch("v2", end, entry(end.minusSeconds(5), List.of(new Car("OLD", 1500, 10f, 1))))
                .andExpect(jsonPath("$.code").value(200));
        // The batch is still logged, but with an empty vehicle list, because its only frame is
        // five seconds older than the batch end.
        assertThat(jdbcTemplate.queryForObject("SELECT value_str FROM data_log", String.class)).contains("\"list\":[]");
        assertThat(ScheduleTask.upCarTrackQueue).isEmpty();
    }

    @Test
    void anEntryWithoutVehiclesIsPassedOverByTheRulesOfEachVersion() throws Exception {
        insertRoads();
        LocalDateTime end = dataStart();
        for (String version : List.of("v2", "v3", "v4")) {
            postBatch(version, end, entry(end, List.of()), entry(end, List.of(new Car("E" + version, 1500, 20f, 1))))
                    .andExpect(jsonPath("$.code").value(200));
        }
        assertThat(redisTemplate.opsForValue().get("alive")).isEqualTo(1);
    }

    @Test
    void stopNearEnoughOtherStopsAlsoRaisesMultiCarStopAndCongestion() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        // Four earlier stops at 3250 in the same direction sit next to where S24 stops, which adds
        // the multi-car stop (type 2) and type 4 warnings to the single stop.
        for (int i = 0; i < 4; i++) {
            jdbcTemplate.update("INSERT INTO exp_warning (type, temp_id, distance, orientation, data_time) VALUES (1, ?, 3250, 1, ?)",
                    "N" + i, t0.plusSeconds(10));
        }
        feedStop("v2", "S24", t0);

        await().until(() -> count("SELECT COUNT(*) FROM exp_warning WHERE temp_id = 'S24'") == 3);
        assertThat(jdbcTemplate.queryForList("SELECT type FROM exp_warning WHERE temp_id = 'S24' ORDER BY type", Integer.class))
                .containsExactly(1, 2, 4);
        // This reads the stop warning's own upgrade column, which must be 1 here, while the lone
        // stop in the first test keeps 0.
        assertThat(count("SELECT upgrade FROM exp_warning WHERE temp_id = 'S24' AND type = 1")).isEqualTo(1);
    }

    @Test
    void slowVehicleFor35SecondsRaisesOneSlowWarning() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        for (int k = 0; k < 40; k++) {
            postBatch("v2", t0.plusSeconds(k), List.of(new Car("L5", 2000 + 5 * k, 5f, 1)));
        }
        // At 5 m/s the average is 5 × 3.6 = 18 km/h; the warning is placed at frame k = 34, where
        // the car is at 2000 + 170 = 2170, giving the offset (2170 − 1000) % 1000 = 170 under K3.
        assertThat(jdbcTemplate.queryForList("SELECT message FROM exp_warning WHERE type = 5", String.class))
                .containsExactly("[单车慢速预警]上行K3+" + (2000 + 5 * 34 - 1000) % 1000 + "平均速度18km/h");
        // Frames 0 to 34 make 35 tracks, up to the frame at which the warning is raised.
        assertThat(count("SELECT COUNT(*) FROM car_track")).isEqualTo(35);
    }

    @Test
    void tenSlowVehiclesOnAHotRoadForFourChecksRaiseMultiCarSlow() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        for (int k = 0; k < 4; k++) {
            List<Car> cars = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                cars.add(new Car("M" + i, 1000 + 100 * i + 8 * k, 8f, 1));
            }
            postBatch("v2", t0.plusSeconds(k), cars);
            // The multi-car slow warning must appear at the fourth check (k = 3) and not at any
            // earlier one.
            assertThat(count("SELECT COUNT(*) FROM exp_warning WHERE type = 3")).isEqualTo(k == 3 ? 1 : 0);
        }
        // 8 m/s × 3.6 = 28.8 km/h is shown as 28, so the fraction is dropped, not rounded.
        assertThat(jdbcTemplate.queryForObject("SELECT message FROM exp_warning WHERE type = 3", String.class))
                .isEqualTo("[多车缓行预警]上行K2速度28km/h");
    }
}
