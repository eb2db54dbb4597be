package com.zenrifen;

import standin.HttpStandIn;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.zenrifen.config.ScheduleTask;
import com.zenrifen.config.TrackManager;
import com.zenrifen.controller.StatisticsController;
import com.zenrifen.modal.entity.CarTrack;
import com.zenrifen.utils.GeoUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class ReplayAndUpkeepTest extends ServiceTestBase {

    /**
     * The tasks are called on this bean directly, so a test does not depend on when the scheduler
     * fires.
     */
    @Autowired
    private ScheduleTask scheduleTask;
    @Autowired
    private TrackManager trackManager;

    @Test
    void aStopReplayedFromTheLogsThroughMongoDbIsJudgedAgain() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        // Twenty-four logs one second apart form the stop scenario built by stopFrame.
        for (int k = 0; k < 24; k++) {
            insertDataLog(t0.plusSeconds(k), stopFrame("S30", k));
        }
        String range = "?startDate=" + t0.format(FORMAT) + "&endDate=" + t0.plusSeconds(23).format(FORMAT);
        // The import is limited to tempId S30, so the other vehicle is left out.
        getJson("/warning/test1" + range + "&tempId=S30");
        assertThat(postJson("/carStream/carTrackList", "{\"startDateTime\": \"" + t0.format(FORMAT) + "\", \"endDateTime\": \""
                + t0.plusSeconds(30).format(FORMAT) + "\"}").getJSONArray("data")).hasSize(18);

        // This replays the imported S30 track from MongoDB through the warning rules for
        // orientation 1. The warning is written asynchronously, hence the await for exactly one
        // type 1 row.
        getJson("/warning/test2?dataStartTime=" + t0.format(FORMAT) + "&dataEndTime=" + t0.plusSeconds(23).format(FORMAT) + "&tempId=S30&orientation=1");
        await().until(() -> count("SELECT COUNT(*) FROM exp_warning WHERE type = 1 AND temp_id = 'S30'") == 1);
    }

    @Test
    void storedBatchesAreReplayedThroughV2() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        insertDataLog(t0, List.of(new Car("P1", 1500, 10f, 1)));
        // P1 moves 10 m in one second between the two logs.
        insertDataLog(t0.plusSeconds(1), List.of(new Car("P1", 1510, 10f, 1)));
        getJson("/warning/test3?startDate=" + t0.format(FORMAT) + "&endDate=" + t0.plusSeconds(1).format(FORMAT));
        // The replay stores the last processed batch in carTrackDTO, so its endTime equals the end
        // of the second log.
        assertThat(JSON.parseObject(redisTemplate.opsForValue().get("carTrackDTO").toString()).getString("endTime")).isEqualTo(t0.plusSeconds(1).format(FORMAT));

        // /util/test4 replays a fixed log time rather than a requested range, so a log is inserted
        // at exactly that time.
        LocalDateTime logged = LocalDateTime.of(2025, 10, 23, 14, 0, 0);
        insertDataLog(logged, List.of(new Car("P2", 1500, 10f, 1)));
        getJson("/util/test4");
        assertThat(JSON.parseObject(redisTemplate.opsForValue().get("carTrackDTO").toString()).getString("endTime")).isEqualTo(logged.format(FORMAT));
    }

    @Test
    void customRoadStatisticsAreBuiltFromTheLogs() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        // C1 at 1500 m lies inside K2至K4 (1000 to 4000 m), while C2 at 5500 m lies outside it.
        insertDataLog(t0, List.of(new Car("C1", 1500, 10f, 1), new Car("C2", 5500, 10f, 1)));
        // a frame without vehicles is passed over, not the frames after it
        insertDataLog(t0.plusSeconds(1), entry(t0, List.of()), entry(t0.plusSeconds(1), List.of(new Car("C3", 2500, 10f, 1))));
        getJson("/warning/test4?startDate=" + t0.format(FORMAT) + "&endDate=" + t0.plusSeconds(1).format(FORMAT));
        // The day of the key follows each batch's startTime, which batch sets two seconds before
        // t0.
        JSONArray roads = JSON.parseArray(redisTemplate.opsForValue().get("1-customRoadInfoList-" + t0.minusSeconds(2).toLocalDate()).toString());
        // The result has two unique vehicles, C1 and C3, both at 10 m/s, which is 36 km/h on
        // average.
        assertThat(roads.getJSONObject(0)).containsEntry("roadName", "K2至K4").containsEntry("daySumCarCountUnique", 2).containsEntry("dayAveSpeed", 36);
    }

    @Test
    void theModelIsAskedWithATestTrack() throws Exception {
        getJson("/warning/test5");
        await().until(() -> !HttpStandIn.received("/model").isEmpty());
        assertThat(HttpStandIn.received("/model").get(0)).contains("\"tempId\":\"1\"", "\"speed\":45");
    }

    @Test
    void yesterdaysWarningsAreArchivedByTheNightlyTaskAndByHand() throws Exception {
        LocalDate today = LocalDate.now();
        // Row 5 is from yesterday and row 6 from today's midnight; the nightly task moves only row
        // 5.
        jdbcTemplate.update("INSERT INTO exp_warning (id, type, create_time) VALUES (5, 1, ?), (6, 1, ?)", today.minusDays(1).atTime(10, 0), today.atTime(0, 0));
        ReflectionTestUtils.invokeMethod(scheduleTask, "addExpWarning");
        assertThat(jdbcTemplate.queryForList("SELECT id FROM exp_warning_temp", Long.class)).containsExactly(5L);
        assertThat(jdbcTemplate.queryForList("SELECT id FROM exp_warning", Long.class)).containsExactly(6L);

        // Row 7, from yesterday evening, is added after the nightly run and is archived by the
        // manual endpoint.
        jdbcTemplate.update("INSERT INTO exp_warning (id, type, create_time) VALUES (7, 1, ?)", today.minusDays(1).atTime(23, 0));
        getJson("/warning/test7");
        assertThat(jdbcTemplate.queryForList("SELECT id FROM exp_warning_temp ORDER BY id", Long.class)).containsExactly(5L, 7L);
        assertThat(jdbcTemplate.queryForList("SELECT id FROM exp_warning", Long.class)).containsExactly(6L);
        // nothing is left to archive
        assertThat(getJson("/warning/test7").getIntValue("code")).isEqualTo(200);
    }

    @Test
    void hourlyUpkeepDropsOldRowsAndTheVehicleSetsOfPastDays() {
        LocalDateTime now = LocalDateTime.now();
        LocalDate yesterday = now.toLocalDate().minusDays(1);
        // Each table gets one old row past the task's age limit and one current row, so exactly
        // one row survives in each table checked below.
        jdbcTemplate.update("INSERT INTO data_log (log_time) VALUES (?), (?)", now.minusDays(3), now);
        jdbcTemplate.update("INSERT INTO car_track (track_id, currentTime) VALUES (1, ?), (2, ?)", now.minusDays(4), now);
        jdbcTemplate.update("INSERT INTO dot_data (create_time) VALUES (?), (?)", now.minusDays(4), now);
        jdbcTemplate.update("INSERT INTO strain_temperature (create_time) VALUES (?), (?)", now.minusHours(13), now);
        jdbcTemplate.update("INSERT INTO data_log_temp (log_time) VALUES (?), (?)", now.minusMinutes(31), now);
        jdbcTemplate.update("INSERT INTO road_info (id, road_name, type) VALUES (3, 'K1至K6', 2)");
        // Yesterday's statistics still hold vehicle ids in the day set, the hour set and the
        // hour's car list.
        String day = "[{\"roadName\": \"K1至K3\", \"daySumCarCountUnique\": 1, \"dayCarTempIdSet\": [\"a\"], "
                + "\"hourItemList\": [{\"hour\": 9, \"carCount\": 1, \"tempIdSet\": [\"a\"], \"carItemList\": [{\"tempId\": \"a\"}]}]}]";
        redisTemplate.opsForValue().set("1-roadInfoList-" + yesterday, JSON.parseArray(day));
        redisTemplate.opsForValue().set(yesterday + "-roadInfoList", JSON.parseArray(day));
        redisTemplate.opsForSet().add("3tempId" + yesterday.minusDays(1), "a");

        ReflectionTestUtils.invokeMethod(scheduleTask, "deleteDataTask");
        ReflectionTestUtils.invokeMethod(scheduleTask, "deleteTempDataTask");

        for (String table : new String[]{"data_log", "car_track", "dot_data", "strain_temperature", "data_log_temp"}) {
            assertThat(count("SELECT COUNT(*) FROM " + table)).as(table).isEqualTo(1);
        }
        for (String key : new String[]{"1-roadInfoList-" + yesterday, yesterday + "-roadInfoList"}) {
            JSONArray trimmed = JSON.parseArray(redisTemplate.opsForValue().get(key).toString());
            // The counts stay, while the id sets and car lists are emptied in both key forms.
            assertThat(trimmed.getJSONObject(0)).containsEntry("daySumCarCountUnique", 1).containsEntry("dayCarTempIdSet", new JSONArray());
            assertThat(trimmed.getJSONObject(0).getJSONArray("hourItemList").getJSONObject(0)).containsEntry("carCount", 1)
                    .containsEntry("tempIdSet", new JSONArray()).containsEntry("carItemList", new JSONArray());
        }
        // The vehicle set from two days ago is deleted outright.
        assertThat(redisTemplate.hasKey("3tempId" + yesterday.minusDays(1))).isFalse();
    }

    @Test
    void heartbeatIsSentOnceForEachBatchReceived() {
        // With no "alive" flag set, this call sends nothing. After the flag is set to 1, one call
        // sends the heartbeat and resets the flag to 0, so the third call sends nothing again.
        scheduleTask.checkService();
        redisTemplate.opsForValue().set("alive", 1);
        scheduleTask.checkService();
        scheduleTask.checkService();
        assertThat(HttpStandIn.received("/message/send")).containsExactly("{\"appType\":1}");
        assertThat(redisTemplate.opsForValue().get("alive")).isEqualTo(0);
    }

    @Test
    void tracksOlderThan45SecondsAreForgotten() {
        LocalDateTime t0 = dataStart();
        CarTrack old = track("TM1", t0);
        CarTrack recent = track("TM2", t0.plusSeconds(50));
        // The current time is t0 + 50 s, so the old track is 50 s behind and the recent one is 0 s
        // behind.
        trackManager.addTrack(List.of(old, recent), t0.plusSeconds(50));
        trackManager.removeExpiredTracks();
        assertThat(trackManager.getRecentTracks()).contains(recent).doesNotContain(old);
    }

    /**
     * This builds a CarTrack with every field the track manager reads in the expiry test.
     */
    private static CarTrack track(String tempId, LocalDateTime time) {
        CarTrack track = new CarTrack();
        track.setTempId(tempId);
        track.setCurrentTime(time);
        track.setOrientation(1);
        track.setExtendedTag(0);
        track.setDistance(1000);
        track.setSpeed(50f);
        return track;
    }

    @Test
    void theSmallMainsPrintTheirExamples() throws Exception {
        assertThat(printed(() -> GeoUtil.main(new String[0]))).contains("K318+570");
        // Only the lines naming a road, which contain 至, are kept.
        List<String> roads = printed(() -> StatisticsController.main(new String[0])).lines().filter(line -> line.contains("至")).toList();
        assertThat(roads).hasSize(155);
        assertThat(roads.get(0)).isEqualTo("K342+300至K342+800 1 0 500");
        // The last road is number 155. It starts at 154 × 500 = 77000 and is only 100 m long, from
        // K419+300 to K419+400.
        assertThat(roads.get(154)).isEqualTo("K419+300至K419+400 155 77000 77100");
    }
}
