package com.zenrifen;

import standin.HttpStandIn;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class TrackIngestV3V4Test extends ServiceTestBase {

    @Test
    void v3StopRaisesAWarningWithItsTracksAndModelRow() throws Exception {
        insertRoads();
        feedStop("v3", "S3", dataStart());

        assertThat(count("SELECT COUNT(*) FROM data_log")).isEqualTo(24);
        await().until(() -> count("SELECT COUNT(*) FROM exp_warning WHERE type = 1 AND temp_id = 'S3'") == 1);
        Long id = jdbcTemplate.queryForObject("SELECT id FROM exp_warning WHERE temp_id = 'S3'", Long.class);
        assertThat(jdbcTemplate.queryForObject("SELECT road_id FROM exp_warning WHERE id = ?", Integer.class, id)).isEqualTo(3);
        await().untilAsserted(() -> assertThat(count("SELECT COUNT(*) FROM car_track WHERE exp_warning_id = ?", id)).isEqualTo(18));
        assertThat(count("SELECT COUNT(*) FROM dot_data WHERE result = 1")).isEqualTo(1);
    }

    @Test
    void v3AndV4StopNextToAnotherStopOnNoRoadStillRaisesAMultiCarStop() throws Exception {
        insertRoads();
        // Deleting the type 2 road rows makes the stops below fall on no such road.
        jdbcTemplate.update("DELETE FROM road_info WHERE type = 2");
        for (String version : List.of("v3", "v4")) {
            LocalDateTime t0 = dataStart();
            // Each version gets its own neighbour stop at 3250, with end_time set, and its own
            // vehicle id. The LIKE below therefore counts only that version's multi-car warning,
            // although both loop passes share the table.
            jdbcTemplate.update("INSERT INTO exp_warning (type, temp_id, distance, orientation, data_time, end_time) VALUES (1, ?, 3250, 1, ?, ?)",
                    "N" + version, t0.plusSeconds(10), t0.plusSeconds(10));
            feedStop(version, "S" + version, t0);
            await().until(() -> count("SELECT COUNT(*) FROM exp_warning WHERE type = 2 AND temp_id LIKE ?", "%S" + version + "%") == 1);
        }
    }

    @Test
    void v3KeepsOnlyTheFrameAtTheEndTime() throws Exception {
        insertRoads();
        LocalDateTime end = dataStart();
        postBatch("v3", end, entry(end.minusSeconds(1), List.of(new Car("EARLY", 1500, 10f, 1))),
                entry(end, List.of(new Car("LAST", 1600, 10f, 1)))).andExpect(jsonPath("$.code").value(200));
        // The earlier frame lies one second before the end time and is left out of the log
        // entirely.
        assertThat(jdbcTemplate.queryForObject("SELECT value_str FROM data_log", String.class)).contains("LAST").doesNotContain("EARLY");
    }

    @Test
    void v4StopIsLoggedTwicePostedToTheTrackReceiverAndRaisesAWarning() throws Exception {
        insertRoads();
        feedStop("v4", "S4", dataStart());

        assertThat(count("SELECT COUNT(*) FROM data_log")).isEqualTo(24);
        assertThat(count("SELECT COUNT(*) FROM data_log_temp")).isEqualTo(24);
        // One post per logged batch: 24 posts match the 24 data_log rows.
        await().until(() -> HttpStandIn.received("/api/vehicle/track/expWarningBath").size() == 24);
        assertThat(HttpStandIn.received("/api/vehicle/track/expWarningBath").get(0)).contains("\"tempId\":\"S4\"", "\"vehicleType\":1");
        await().until(() -> count("SELECT COUNT(*) FROM exp_warning WHERE type = 1 AND temp_id = 'S4'") == 1);
        await().untilAsserted(() -> assertThat(count("SELECT COUNT(*) FROM car_track")).isEqualTo(18));
    }

    @Test
    void v4OneSharpBrakingRaisesOneSpeedChangeWarning() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        // Three frames at 22.3 m/s followed by three at 6.9 m/s make a single sharp drop between k
        // = 2 and k = 3.
        float[] speeds = {22.3f, 22.3f, 22.3f, 6.9f, 6.9f, 6.9f};
        for (int k = 0; k < speeds.length; k++) {
            postBatch("v4", t0.plusSeconds(k), List.of(new Car("D4", 2500 + 15 * k, speeds[k], 1)));
        }
        // 6.9 × 3.6 = 24.84 km/h is shown as 24; the position 2500 + 15 × 3 = 2545 gives K3+545,
        // the first frame after the drop.
        assertThat(jdbcTemplate.queryForList("SELECT message FROM exp_warning WHERE type = 10", String.class))
                .containsExactly("[急减速预警]上行K3+545平均速度24km/h");
        // Four tracks are frames 0 to 3, up to the frame that raised the warning.
        assertThat(count("SELECT COUNT(*) FROM car_track")).isEqualTo(4);
    }

    @Test
    void v4CarOverspeedingForFortySecondsRaisesOneOverspeedWarning() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        for (int k = 0; k < 40; k++) {
            postBatch("v4", t0.plusSeconds(k), List.of(new Car("O4", 100 + 35 * k, 35f, 1)));
        }
        // 35 m/s × 3.6 = 126 km/h; K2+115 is the position at k = 29 (100 + 35 × 29 = 1115), and no
        // warning of any other type may appear across the forty frames.
        assertThat(jdbcTemplate.queryForList("SELECT message FROM exp_warning", String.class))
                .containsExactly("[超速预警]上行K2+115平均速度126km/h");
    }

    @Test
    void v4CountsEachSlowCarOnceTowardsAMultiCarWarning() throws Exception {
        insertRoads();
        // With the threshold at 3, two slow cars counted once each stay below it, while counting
        // them once per frame (2 × 8 = 16) would pass it.
        jdbcTemplate.update("UPDATE system_config SET config_value = '3' WHERE config_type = 'multipleSlowCount'");
        try {
            LocalDateTime t0 = dataStart();
            for (int k = 0; k < 8; k++) {
                postBatch("v4", t0.plusSeconds(k), List.of(new Car("M1", 1000 + 10 * k, 10f, 1), new Car("M2", 1200 + 10 * k, 10f, 1)));
            }
            assertThat(count("SELECT COUNT(*) FROM exp_warning WHERE type IN (3, 4)")).isZero();
        } finally {
            // The value is restored in finally, so later tests see 10 even when an assertion above
            // fails.
            jdbcTemplate.update("UPDATE system_config SET config_value = '10' WHERE config_type = 'multipleSlowCount'");
        }
    }
}
