/*
 * Tests the statistics endpoints against rows written straight into the warning tables: today's
 * figures come from exp_warning and other days from the archive table exp_warning_temp. The
 * expected values show which rows count: the up warning with upgrade 1 is left out of the hot
 * chart, the type counts and the unhandled list, while handled rows are dropped only from the
 * unhandled list. flipOrientationSetting swaps which direction is reported as up, and results are
 * checked before and after it.
 */
package com.zenrifen;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class WarningStatisticsTest extends ServiceTestBase {

    @Test
    void chartsAndListsReadTodayFromTheWarningsAndOtherDaysFromTheArchive() throws Exception {
        insertRoads();
        LocalDate today = LocalDate.now();
        jdbcTemplate.update("INSERT INTO exp_warning (type, warning_area, orientation, state, upgrade, data_time) VALUES "
                        + "(1, 'K2+100', 1, 0, 0, ?), (1, 'K2+300', 1, 1, 0, ?), (5, 'K4+100', -1, 0, 0, ?), (1, 'K5+100', 1, 0, 1, ?)",
                today.atTime(10, 5), today.atTime(11, 30), today.atTime(14, 10), today.atTime(14, 20));
        // Yesterday's warning exists only in the archive table, so it can appear only through
        // queries for that date.
        jdbcTemplate.update("INSERT INTO exp_warning_temp (id, type, warning_area, orientation, state, upgrade, data_time) VALUES (50, 3, 'K3+100', 1, 0, 0, ?)",
                today.minusDays(1).atTime(9, 0));

        JSONObject hot = getJson("/statistics/warningHotChart?date=" + today).getJSONObject("data");
        // Both K2 rows share one cell: 10:05 and 11:30 both give yindex 5. The K5+100 row with
        // upgrade 1 is not counted, so the count is 2 rather than 3.
        assertThat(hot.getJSONArray("upWarningHotItemList")).containsExactly(JSONObject.of("warningCount", 2, "xindex", 1, "yindex", 5));
        // The single down warning, K4+100 at 14:10, is expected at xindex 3 and yindex 7.
        assertThat(hot.getJSONArray("downWarningHotItemList")).containsExactly(JSONObject.of("warningCount", 1, "xindex", 3, "yindex", 7));
        flipOrientationSetting();
        JSONObject flipped = getJson("/statistics/warningHotChart?date=" + today).getJSONObject("data");
        // After the flip, the former down cell is reported as up.
        assertThat(flipped.getJSONArray("upWarningHotItemList")).containsExactly(JSONObject.of("warningCount", 1, "xindex", 3, "yindex", 7));

        JSONArray types = getJson("/statistics/warningTypeData?date=" + today).getJSONArray("data");
        // Percentages are truncated: two counted type-1 warnings out of three give 66, not 67, and
        // the one type-5 warning gives 33 at index 4 of the list.
        assertThat(types.getJSONObject(0)).containsEntry("name", "单车停车预警").containsEntry("value", 2).containsEntry("percent", 66);
        assertThat(types.getJSONObject(4)).containsEntry("name", "单车慢速预警").containsEntry("value", 1).containsEntry("percent", 33);

        JSONArray unhandled = getJson("/statistics/warningList?date=" + today).getJSONArray("data");
        // Only unhandled rows that are not upgraded appear, newest first: K4+100 at 14:10 comes
        // before K2+100 at 10:05, while K2+300 (state 1) and K5+100 (upgrade 1) are absent.
        assertThat(unhandled).extracting(item -> ((JSONObject) item).getString("warningArea")).containsExactly("K4+100", "K2+100");
        // A past date reads the archive, which holds the one row inserted for yesterday.
        assertThat(getJson("/statistics/warningList?date=" + today.minusDays(1)).getJSONArray("data")).hasSize(1);
        // The window up to noon keeps both K2 rows, handled or not, and drops the two afternoon
        // rows.
        assertThat(getJson("/statistics/allWarningList?startDateTime=" + today + " 00:00:00&endDateTime=" + today + " 12:00:00")
                .getJSONArray("data")).hasSize(2);

        // Each of these endpoints, called without a date, is expected to answer with the same
        // validation message instead of data.
        for (String chart : new String[]{"warningHotChart", "warningTypeData", "warningList"}) {
            assertThat(getJson("/statistics/" + chart).getString("message")).isEqualTo("日期不能为空");
        }
    }

    @Test
    void filterRoadListShowsTheOtherSegmentsInTheConfiguredDirection() throws Exception {
        insertRoads();
        jdbcTemplate.update("INSERT INTO car_k_road VALUES (10, 'F1', 120.1, 30.1, 100, 200, 'F1', 1, 2)");
        // With the extra F1 row in place, exactly one road is expected, and its orientation
        // follows the setting, becoming -1 after the flip.
        assertThat(getJson("/statistics/filterRoadList").getJSONArray("data")).singleElement()
                .satisfies(road -> assertThat((JSONObject) road).containsEntry("orientation", 1));
        flipOrientationSetting();
        assertThat(getJson("/statistics/filterRoadList").getJSONArray("data").getJSONObject(0)).containsEntry("orientation", -1);
    }

    @Test
    void createHGRoadInfoWritesTheHalfKilometreRoads() throws Exception {
        assertThat(getJson("/statistics/createHGRoadInfo").getIntValue("code")).isEqualTo(200);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM road_info WHERE type = 2 AND orientation = -1", Integer.class)).isEqualTo(155);
        assertThat(jdbcTemplate.queryForMap("SELECT road_name, start_distance, end_distance FROM road_info WHERE id = 207"))
                .containsEntry("road_name", "K342+300至K342+800").containsEntry("start_distance", 0).containsEntry("end_distance", 500);
        // Ids step by 500 m: id 360 is 153 ids after 207, and 153 * 500 = 76,500 m, which moves
        // K342+300 to K418+800.
        assertThat(jdbcTemplate.queryForObject("SELECT road_name FROM road_info WHERE id = 360", String.class)).isEqualTo("K418+800至K419+300");
    }
}
