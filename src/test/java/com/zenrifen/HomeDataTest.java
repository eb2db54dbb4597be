/*
 * Checks the dashboard home data that /carStream/getHomeData builds for one day and one direction.
 * Each test posts batches through /carStream/getData/v2 and then waits until the asynchronous
 * processing has written its Redis keys. It then asserts on the returned lists, which are matched
 * by their valueX labels. The road and K segment layout comes from insertRoads in the base class,
 * and tables and Redis are emptied before every test, so the expected counts hold only for the
 * rows each test adds.
 */
package com.zenrifen;

import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The dashboard home data, read from what ScheduleTask.sendRealData (app-type 1, the tests' setting)
 * keeps in Redis and from the warning tables.
 */
class HomeDataTest extends ServiceTestBase {

    /**
     * The body uses the same day as start and end date, and only the "data" object of the response
     * is returned.
     */
    private JSONObject homeData(LocalDate day, int direction) throws Exception {
        return postJson("/carStream/getHomeData", "{\"startDate\": \"" + day + "\", \"endDate\": \"" + day + "\", \"direction\": " + direction + "}")
                .getJSONObject("data");
    }

    /**
     * Takes the first item whose valueX matches; get() throws when no item matches, so a missing
     * label fails the test instead of reading as zero.
     */
    private static int valueY(JSONObject data, String list, String valueX) {
        return data.getJSONArray(list).stream().map(JSONObject.class::cast)
                .filter(item -> item.getString("valueX").equals(valueX)).findFirst().get().getIntValue("valueY");
    }

    @Test
    void todaysHomeDataShowsTheRealTimeStatisticsAndTodaysWarnings() throws Exception {
        insertRoads();
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDate today = now.toLocalDate();
        // There are two warnings of different type, K segment and direction. With one of two being
        // type 1, expTypeList shows 50 percent. Each direction's hot list gets one item, and each
        // of K2 and K4 counts one warning.
        jdbcTemplate.update("INSERT INTO exp_warning (type, warning_area, orientation, state, data_time) VALUES "
                + "(1, 'K2+500', 1, 0, ?), (5, 'K4+100', -1, 1, ?)", now, now);
        // The day's maximum temperature is kept under a per-day key and is returned as the string
        // that was stored.
        redisTemplate.opsForValue().set("maxTemperature-" + today, "35");

        // H1 at 1500 m lies in K2 and K1至K3, H2 at 3500 m in K4 and K3至K6, and H3 drives the other
        // way, so each up road and each of K2 and K4 shows one real-time vehicle.
        postBatch("v2", now, entry(now, List.of(new Car("H1", 1500, 20f, 1), new Car("H2", 3500, 20f, 1))),
                entry(now, List.of(new Car("H3", 4500, 20f, -1))));
        // Both keys carry the "1-" prefix of app-type 1. The request must wait for them, because
        // they are written after the batch has been answered.
        await().until(() -> redisTemplate.hasKey("1-roadInfoList-" + today) && redisTemplate.hasKey("1-realTimeCarCountChart"));

        JSONObject data = homeData(today, 1);
        assertThat(data.getIntValue("dayCarCount")).isEqualTo(1);
        assertThat(data.getJSONArray("roadInfoList").stream().map(road -> ((JSONObject) road).getIntValue("realTimeCarCount"))).containsExactly(1, 1);
        assertThat(valueY(data, "realTimeCarCountList", "K2")).isEqualTo(1);
        assertThat(valueY(data, "realTimeCarCountList", "K4")).isEqualTo(1);
        assertThat(valueY(data, "roadExpList", "K2")).isEqualTo(1);
        assertThat(valueY(data, "roadExpList", "K4")).isEqualTo(1);
        assertThat(data.getJSONArray("expTypeList").getJSONObject(0)).containsEntry("value", 1).containsEntry("percent", 50);
        assertThat(data.getJSONArray("expWarningList")).hasSize(1);
        assertThat(data.getString("maxTemperature")).isEqualTo("35");
        assertThat(data.getJSONObject("warningHotData").getJSONArray("warningHotItemList")).hasSize(1);
        assertThat(data.getJSONObject("warningHotData").getJSONArray("downWarningHotItemList")).hasSize(1);
    }

    @Test
    void anotherDayReadsArchivedWarningsAndAFlippedSettingSwapsTheDirections() throws Exception {
        insertRoads();
        flipOrientationSetting();
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDate yesterday = now.toLocalDate().minusDays(1);
        // These are archived rows for yesterday at 10:00 in K3 and at 23:30 in K5. A day other
        // than today is read from this table rather than from exp_warning.
        jdbcTemplate.update("INSERT INTO exp_warning_temp (id, type, warning_area, orientation, state, data_time) VALUES (9, 1, 'K3+100', 1, 0, ?), "
                + "(10, 1, 'K5+100', 1, 1, ?)", yesterday.atTime(10, 0), yesterday.atTime(23, 30));

        postBatch("v2", now, entry(now, List.of(new Car("H4", 1500, 20f, 1))), entry(now, List.of(new Car("H5", 4500, 20f, -1))));
        // With the flipped setting the statistics land under the "-1-" keys, which is why these
        // are awaited instead of the "1-" ones.
        await().until(() -> redisTemplate.hasKey("-1-roadInfoList-" + now.toLocalDate()) && redisTemplate.hasKey("-1-hotRoadInfoList"));

        // asked for the down direction, the flipped setting reads the statistics of orientation 1
        JSONObject down = homeData(now.toLocalDate(), -1);
        assertThat(down.getIntValue("dayCarCount")).isEqualTo(1);
        // The type 2 road K1至K6 and the type 3 road K2至K4 are shown with their ends swapped, as
        // seen from the down direction.
        assertThat(down.getJSONArray("hotRoadInfoList").getJSONObject(0).getString("roadName")).isEqualTo("K6至K1");
        assertThat(down.getJSONArray("customeRoadInfoList").getJSONObject(0).getString("roadName")).isEqualTo("K4至K2");

        JSONObject archived = homeData(yesterday, 1);
        // Of the two archived rows, only one is listed.
        assertThat(archived.getJSONArray("expWarningList")).hasSize(1);
        assertThat(valueY(archived, "roadExpList", "K3")).isEqualTo(1);
        assertThat(valueY(archived, "timeExpList", "10")).isEqualTo(1);
        // the last two-hour row holds 22:00 to 23:59
        assertThat(valueY(archived, "timeExpList", "22")).isEqualTo(1);
        // This matches the K5+100 row at 23:30: the fifth K segment counted from 0 gives xindex 4,
        // and the two-hour slot 23 / 2 gives yindex 11.
        assertThat(archived.getJSONObject("warningHotData").getJSONArray("downWarningHotItemList"))
                .anySatisfy(item -> assertThat((JSONObject) item).containsEntry("xindex", 4).containsEntry("yindex", 11));
    }

    @Test
    void aDirectionWithoutVehiclesLeavesTheOtherDirectionsRealTimeStatistics() throws Exception {
        insertRoads();
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        // The first entry has no vehicles, and the second has H6 going up at 1500 m, which lies in
        // K2.
        postBatch("v2", now, entry(now, List.of()), entry(now, List.of(new Car("H6", 1500, 20f, 1))));
        await().until(() -> redisTemplate.hasKey("1-roadInfoList-" + now.toLocalDate()));
        assertThat(valueY(homeData(now.toLocalDate(), 1), "realTimeCarCountList", "K2")).isEqualTo(1);
    }
}
