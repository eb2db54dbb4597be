/*
 * Runs the service as app-type 3, whose scheduler turns the latest posted v4 batch into day, map,
 * chart and HG statistics. The tests read these back through the /statistics endpoints. The
 * different property gives this class its own Spring context, and DirtiesContext discards that
 * context afterwards, so the other classes keep the shared app-type 1 context. Speeds are posted
 * in m/s and come back in km/h: 10, 15 and 20 m/s read as 36, 54 and 72.
 */
package com.zenrifen;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The service started with app-type 3, whose scheduler runs StatisticsController.statisticsData
 * and statisticsHGData on the latest batch; the statistics endpoints read back what they keep.
 */
@TestPropertySource(properties = "APP_TYPE=3")
@DirtiesContext
class RoadStatisticsTest extends ServiceTestBase {

    /**
     * Adds a type 1 down-direction road spanning the same 0 to 6000 m as the two up roads.
     */
    private void insertDownRoad() {
        jdbcTemplate.update("INSERT INTO road_info (id, road_name, road_key, road_sort, type, start_distance, end_distance, orientation) "
                + "VALUES (5, 'K6至K1', 'e', 5, 1, 0, 6000, -1)");
    }

    /**
     * Returns the first item whose key equals the value; get() fails the test when nothing
     * matches.
     */
    private static JSONObject byName(JSONArray list, String key, Object value) {
        return list.stream().map(JSONObject.class::cast).filter(item -> value.equals(item.get(key))).findFirst().get();
    }

    @Test
    void scheduledStatisticsFeedRoadMapChartAndHgDataForTodayAndAnotherDay() throws Exception {
        insertRoads();
        insertDownRoad();
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDate today = now.toLocalDate();
        LocalDateTime yesterday = now.minusDays(1);
        // Yesterday holds only R0 at 10 m/s, which is waited for before today's batch so that the
        // two days are kept apart.
        postBatch("v4", yesterday, entry(yesterday, List.of(new Car("R0", 1500, 10f, 1))));
        await().until(() -> redisTemplate.hasKey(yesterday.toLocalDate() + "-roadInfoList"));
        // R9 is a lead vehicle (tag 1), which no statistics count
        postBatch("v4", now, entry(now, List.of(new Car("R1", 1500, 20f, 1), new Car("R2", 3500, 10f, 1), new Car("R9", 1800, 20f, 1, 0, 1))),
                entry(now, List.of(new Car("R3", 2500, 15f, -1))));
        // The awaited keys are today's road list and today's vehicle set, both written by the
        // scheduled statistics.
        await().until(() -> redisTemplate.hasKey(today + "-roadInfoList") && redisTemplate.hasKey("3tempId" + today));

        JSONArray before = getJson("/statistics/roadData?date=" + yesterday.toLocalDate()).getJSONArray("data");
        assertThat(byName(before, "roadName", "K1至K3")).containsEntry("sumCarCount", 1).containsEntry("sumAveSpeed", 36);
        JSONArray roads = getJson("/statistics/roadData?date=" + today).getJSONArray("data");
        // Today on K1至K3 only R1 counts, since the lead vehicle R9 is skipped: 20 m/s gives 72.
        assertThat(byName(roads, "roadName", "K1至K3")).containsEntry("sumCarCount", 1).containsEntry("sumAveSpeed", 72);
        assertThat(byName(roads, "roadName", "K3至K6")).containsEntry("sumCarCount", 1).containsEntry("sumAveSpeed", 36);
        // R3 at 15 m/s going down gives 54, filed under the current hour's slot.
        assertThat(byName(roads, "roadName", "K6至K1")).containsEntry("sumCarCount", 1).containsEntry("sumAveSpeed", 54)
                .containsEntry("realTimeCarCount", 1);
        assertThat(byName(roads, "roadName", "K6至K1").getJSONArray("hourItemList").getJSONObject(now.getHour()))
                .containsEntry("carCount", 1).containsEntry("smallCarCount", 1);

        JSONArray map = getJson("/statistics/mapData").getJSONArray("data");
        assertThat(byName(map, "name", "K2")).containsEntry("realTimeCarCount", 1).containsEntry("realTimeAveSpeed", 72);
        // K3 holds R3 at 2500 m, which gives 54.
        assertThat(byName(map, "name", "K3")).containsEntry("realTimeCarCount", 1).containsEntry("realTimeAveSpeed", 54);
        // K1 has no vehicle and reports congestion level 3.
        assertThat(byName(map, "name", "K1")).containsEntry("realTimeCarCount", 0).containsEntry("congestionLevel", 3);

        JSONArray chart = getJson("/statistics/carCountChart").getJSONArray("data");
        assertThat(byName(chart, "valueX", "K3至K6")).containsEntry("valueY", 1).containsEntry("orientation", 1);

        JSONArray hg = getJson("/statistics/hgRoadData?datetimeStr=" + now.format(FORMAT)).getJSONArray("data");
        JSONObject hotRoad = byName(hg, "id", 3);
        // On the type 2 road, R1 at 72 and R2 at 36 average to 54.
        assertThat(hotRoad).containsEntry("startKName", "K1").containsEntry("endKName", "K6")
                .containsEntry("sumDayCarCount", 2).containsEntry("sumDayAveSpeed", 54).containsEntry("minuteSmallCarCount", 2);
        // R1 at 72 falls in the bucket starting at 70, and R2 at 36 in the one starting at 30.
        assertThat(byName(hotRoad.getJSONArray("speedItemList"), "min", 70)).containsEntry("smallCarCount", 1);
        assertThat(byName(hotRoad.getJSONArray("speedItemList"), "min", 30)).containsEntry("smallCarCount", 1);
        // The type 3 road, 1000 to 4000 m, holds R1 at 1500 and R2 at 3500.
        assertThat(byName(hg, "id", 4)).containsEntry("sumDayCarCount", 2);

        // Without a date the endpoint answers with an error message instead of data.
        assertThat(getJson("/statistics/roadData").getString("message")).isEqualTo("日期不能为空");
    }

    @Test
    void aFlippedOrientationSettingCountsVehiclesOnTheOppositeRoads() throws Exception {
        insertRoads();
        insertDownRoad();
        flipOrientationSetting();
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        postBatch("v4", now, entry(now, List.of(new Car("R4", 1500, 20f, 1))));
        await().until(() -> redisTemplate.hasKey(now.toLocalDate() + "-roadInfoList"));

        JSONArray roads = getJson("/statistics/roadData?date=" + now.toLocalDate()).getJSONArray("data");
        // With the setting flipped, R4's orientation 1 counts on the down road K6至K1, and K1至K3
        // stays empty.
        assertThat(byName(roads, "roadName", "K6至K1")).containsEntry("sumCarCount", 1);
        assertThat(byName(roads, "roadName", "K1至K3")).containsEntry("sumCarCount", 0);
    }

    @Test
    void loggedBatchesAreReplayedIntoTheDayStatistics() throws Exception {
        insertRoads();
        LocalDateTime t0 = dataStart();
        insertDataLog(t0, List.of(new Car("R5", 1500, 20f, 1), new Car("R6", 1600, 10f, 1)));
        // an entry without vehicles is passed over, not the ones after it
        LocalDateTime t1 = t0.plusSeconds(1);
        // The empty entry is followed by R7 at 1700 m and 15 m/s.
        insertDataLog(t1, entry(t1, List.of()), entry(t1, List.of(new Car("R7", 1700, 15f, 1))));
        // This replays the logged range into the day statistics without going through the
        // scheduler.
        getJson("/warning/test6?startDate=" + t0.format(FORMAT) + "&endDate=" + t1.format(FORMAT));
        // The day is taken from the batch startTime, which is two seconds before t0.
        JSONArray roads = getJson("/statistics/roadData?date=" + t0.minusSeconds(2).toLocalDate()).getJSONArray("data");
        // R5, R6 and R7 at 72, 36 and 54 average to 162 / 3 = 54.
        assertThat(byName(roads, "roadName", "K1至K3")).containsEntry("sumCarCount", 3).containsEntry("sumAveSpeed", 54);
    }
}
