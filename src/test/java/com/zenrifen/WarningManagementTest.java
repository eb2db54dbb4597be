/*
 * Covers the warning management endpoints. The paged list and the export read today's warnings
 * from exp_warning and other days from the exp_warning_temp archive. The file also covers edits of
 * state and positive, warnings added by hand or from big-event, vibration and camera video input,
 * the delayed lists for the home screen, and the image and confirmation endpoints. Rows are
 * inserted straight into the tables, the endpoints are called through MockMvc, and results are
 * read back from the JSON or the tables.
 */
package com.zenrifen;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class WarningManagementTest extends ServiceTestBase {

    /**
     * Builds a list request for page 1 of size 2 that covers whole days from start to end at
     * offset +08:00. more is raw JSON spliced inside the object, so it must be empty or begin with
     * a comma.
     */
    private static String range(LocalDate start, LocalDate end, String more) {
        return "{\"page\": 1, \"size\": 2, \"startDate\": \"" + start + "T00:00:00+08:00\", \"endDate\": \"" + end + "T23:59:59+08:00\"" + more + "}";
    }

    /**
     * Returns the value in the type the JDBC driver chooses, which is why a count below is
     * compared to a Long.
     */
    private Object column(String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, Object.class, args);
    }

    @Test
    void warningListPagesTodayFromWarningsOtherDaysFromTheArchiveAndRefusesBadRanges() throws Exception {
        LocalDate today = LocalDate.now();
        jdbcTemplate.update("INSERT INTO exp_warning (type, distance, orientation, data_time) VALUES (1, 1500, 1, ?), (1, 2500, 1, ?), (5, 3500, 1, ?)",
                today.atTime(10, 0), today.atTime(11, 0), today.atTime(12, 0));
        // Id 40 is yesterday's only warning, and it exists only in the archive.
        jdbcTemplate.update("INSERT INTO exp_warning_temp (id, type, distance, orientation, data_time) VALUES (40, 1, 1500, 1, ?)", today.minusDays(1).atTime(9, 0));

        JSONObject page = postJson("/carStream/expWarning/list", range(today, today, "")).getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(3);
        // Three warnings but a page of two: the newest data times come first, 12:00 at 3500 and
        // then 11:00 at 2500.
        assertThat(page.getJSONArray("records")).extracting(item -> ((JSONObject) item).getInteger("distance")).containsExactly(3500, 2500);
        // The bounds are given high first (3000, then 2000) and still select only the warning at
        // 2500, so their order does not matter.
        JSONObject between = postJson("/carStream/expWarning/list", range(today, today, ", \"startDistance\": \"3000\", \"endDistance\": \"2000\"")).getJSONObject("data");
        assertThat(between.getJSONArray("records")).singleElement().satisfies(item -> assertThat((JSONObject) item).containsEntry("distance", 2500));
        assertThat(postJson("/carStream/expWarning/list", range(today, today, ", \"expType\": 5")).getJSONObject("data").getIntValue("total")).isEqualTo(1);
        JSONObject archived = postJson("/carStream/expWarning/list", range(today.minusDays(1), today.minusDays(1), "")).getJSONObject("data");
        assertThat(archived.getJSONArray("records").getJSONObject(0)).containsEntry("id", 40);

        // Three refusals: no dates, a range spanning two days, and only one of the two distance
        // bounds.
        assertThat(postJson("/carStream/expWarning/list", "{}").getString("message")).isEqualTo("开始时间或结束时间不能为空");
        assertThat(postJson("/carStream/expWarning/list", range(today.minusDays(1), today, "")).getString("message")).isEqualTo("暂不支持跨天查询");
        assertThat(postJson("/carStream/expWarning/list", range(today, today, ", \"startDistance\": \"1000\"")).getString("message"))
                .isEqualTo("开始K标和结束K标必须同时选或者同时不选");

        // Export ignores the page size of 2 and returns all three rows, reads the archive for
        // yesterday, and refuses the two-day range in the same way.
        assertThat(postJson("/carStream/exportExpWarning", range(today, today, "")).getJSONArray("data")).hasSize(3);
        assertThat(postJson("/carStream/exportExpWarning", range(today.minusDays(1), today.minusDays(1), "")).getJSONArray("data")).hasSize(1);
        assertThat(postJson("/carStream/exportExpWarning", range(today.minusDays(1), today, "")).getString("message")).isEqualTo("暂不支持跨天查询");
    }

    @Test
    void stateAndPositiveAreEditedInTheWarningAndItsArchivedCopy() throws Exception {
        jdbcTemplate.update("INSERT INTO exp_warning (id, type) VALUES (7, 1)");
        jdbcTemplate.update("INSERT INTO exp_warning_temp (id, type) VALUES (7, 1)");
        mockMvc.perform(post("/carStream/editWarningState").param("id", "7").param("state", "1"));
        mockMvc.perform(post("/carStream/editWarningPositive").param("id", "7").param("positive", "2"));
        for (String table : new String[]{"exp_warning", "exp_warning_temp"}) {
            assertThat(jdbcTemplate.queryForMap("SELECT state, positive FROM " + table)).containsEntry("state", 1).containsEntry("positive", 2);
        }
    }

    @Test
    void bigWarningByChannelAndVibrationWarningAreLocatedOnTheirKSegment() throws Exception {
        insertRoads();
        // Chainage 2500 on channel 1 falls on K3 and becomes a type 7 warning at K3+500 in the up
        // direction; distance 4200 falls on K5 and becomes type 8 at K5+200.
        postJson("/carStream/addBigWarning/v2", "{\"channel\": \"1\", \"chainage\": 2500.0}");
        postJson("/carStream/addVibrationWarning", "{\"distance\": 4200, \"orientation\": 1, \"startTime\": \"" + LocalDateTime.now().format(FORMAT) + "\", \"message\": \"振动\"}");
        assertThat(jdbcTemplate.queryForList("SELECT CONCAT(type, ' ', orientation, ' ', warning_area, ' ', message) FROM exp_warning ORDER BY id", String.class))
                .containsExactly("7 1 K3 [地灾引起重大事件]上行K3+500", "8 1 K5 [振动]上行K5+200");
    }

    @Test
    void addedWarningGetsItsSegmentAndTwentyTracksThatArePaged() throws Exception {
        insertRoads();
        String time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(FORMAT);
        String warning = "{\"id\": 1, \"warningArea\": \"%s\", \"type\": 1, \"orientation\": 1, \"speed\": 5.0, \"dataTime\": \"" + time + "\"}";
        assertThat(postJson("/carStream/addWarning", String.format(warning, "K2+300")).getIntValue("code")).isEqualTo(200);
        // K2+300 is stored with distance 2000 on road 3, and the given speed 5.0 appears as 5 km/h
        // in the message.
        assertThat(jdbcTemplate.queryForMap("SELECT id, distance, road_id, message FROM exp_warning"))
                .containsEntry("distance", 2000).containsEntry("road_id", 3).containsEntry("message", "[单车停车预警]上行K2+300平均速度5km/h");
        Object id = column("SELECT id FROM exp_warning");
        // Adding a warning by hand also creates twenty car_track rows for it.
        assertThat(column("SELECT COUNT(*) FROM car_track WHERE exp_warning_id = ?", id)).isEqualTo(20L);

        // Page 2 of size 8 covers tracks 9 to 16 of 20, so a full eight records come back.
        JSONObject page = getJson("/carStream/trackByWarningId?warningId=" + id + "&pageNo=2&pageSize=8").getJSONObject("data");
        assertThat(page.getIntValue("total")).isEqualTo(20);
        assertThat(page.getJSONArray("records")).hasSize(8);

        // A K mark that is not among the inserted roads is refused with the not-found message.
        assertThat(postJson("/carStream/addWarning", String.format(warning, "K99+000")).getString("message")).isEqualTo("未找到k标");
    }

    @Test
    void todaysStopAndSlowWarningsAndUnconfirmedModelSamplesAreListedAfterTheirDelay() throws Exception {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        // A is a two-minute-old stop (type 1), B a two-minute-old type 7, and C a slow warning
        // (type 5) created just now. Only A may be listed, so type 7 is left out and a fresh
        // warning is held back by a delay.
        jdbcTemplate.update("INSERT INTO exp_warning (type, temp_id, orientation, distance, warning_area, data_time, create_time) VALUES "
                + "(1, 'A', 1, 1500, 'K2+500', ?, ?), (7, 'B', 1, 1500, 'K2+500', ?, ?), (5, 'C', 1, 1500, 'K2+500', ?, ?)",
                now.minusMinutes(2), now.minusMinutes(2), now.minusMinutes(2), now.minusMinutes(2), now, now);
        JSONArray stops = getJson("/carStream/todayStopSlowWarning").getJSONArray("data");
        // dataTime comes back as yyyy-MM-dd_HH-mm-ss, with no spaces or colons.
        assertThat(stops).singleElement().satisfies(item -> assertThat((JSONObject) item).containsEntry("tempId", "A")
                .containsEntry("dataTime", now.minusMinutes(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))));

        String sample = "[{\"tempId\": \"T1\", \"orientation\": 1, \"distance\": 1500, \"kName\": \"K2+500\", \"time\": \"2026-01-02 10:00:00\"}]";
        // Two identical ten-minute-old samples, one unconfirmed (result 0) and one confirmed
        // (result 1); only the unconfirmed one is listed.
        jdbcTemplate.update("INSERT INTO dot_data (value_str, result, create_time) VALUES (?, 0, ?), (?, 1, ?)",
                sample, now.minusMinutes(10), sample, now.minusMinutes(10));
        JSONArray platform = getJson("/carStream/platformWarning").getJSONArray("data");
        // dataTime is taken from the time inside value_str, not from create_time, and is
        // reformatted in the same way.
        assertThat(platform).singleElement().satisfies(item -> assertThat((JSONObject) item)
                .containsEntry("tempId", "T1").containsEntry("dataTime", "2026-01-02_10-00-00").containsEntry("result", 0));
    }

    @Test
    void imageVideoAndConfirmationOfAWarning() throws Exception {
        insertRoads();
        LocalDateTime time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        jdbcTemplate.update("INSERT INTO exp_warning (id, type, data_time) VALUES (31, 1, ?)", time);
        jdbcTemplate.update("INSERT INTO exp_warning_temp (id, type, data_time) VALUES (31, 1, ?)", time);
        mockMvc.perform(get("/expWarning/updateImage").param("imageName", "31_a.jpg").param("id", "31"));
        // The image name is written to the archived copy in exp_warning_temp.
        assertThat(column("SELECT image_path FROM exp_warning_temp")).isEqualTo("31_a.jpg");

        // app-type 1 keeps the images in the folder Z:\<year>\<month>\<day>\combine
        Path folder = Paths.get("Z:\\" + time.getYear() + "\\" + time.format(DateTimeFormatter.ofPattern("MM\\dd")) + "\\combine");
        Files.createDirectories(folder);
        try {
            Files.write(folder.resolve("31_a.png"), new byte[]{1, 2, 3});
            // For id 31 the endpoint serves 31_a.png from the day folder with content type
            // image/png, although the stored name ends in .jpg; id 32 has no warning and gets a
            // 404.
            mockMvc.perform(get("/expWarning/image").param("id", "31"))
                    .andExpect(content().contentType("image/png")).andExpect(content().bytes(new byte[]{1, 2, 3}));
            mockMvc.perform(get("/expWarning/image").param("id", "32")).andExpect(status().isNotFound());
        } finally {
            FileSystemUtils.deleteRecursively(folder);
        }

        // Status -1 stores video_check 2 on today's warning; status 1 on the archived-only warning
        // below stores 3.
        mockMvc.perform(get("/expWarning/sure").param("id", "31").param("status", "-1"));
        assertThat(column("SELECT video_check FROM exp_warning")).isEqualTo(2);
        // a warning of another day is only in the archive
        jdbcTemplate.update("INSERT INTO exp_warning_temp (id, type, data_time) VALUES (33, 1, ?)", time.minusDays(1));
        assertThat(getJson("/expWarning/sure?id=33&status=1").getIntValue("code")).isEqualTo(200);
        assertThat(column("SELECT video_check FROM exp_warning_temp WHERE id = 33")).isEqualTo(3);

        jdbcTemplate.update("INSERT INTO camera (id, device_id, name, distance, orientation) VALUES (1, '34020000001320000001', 'K2球机', 1500, -1)");
        // The camera is looked up by name, its orientation -1 is copied, and the video and image
        // names get the prefix video/.
        postJson("/expWarning/video/add", "{\"cameraName\": \"K2球机\", \"videoId\": \"v1.mp4\", \"imageId\": \"i1.jpg\"}");
        assertThat(jdbcTemplate.queryForMap("SELECT orientation, warning_area, video_path, image_path, message FROM exp_warning WHERE id <> 31"))
                .containsEntry("orientation", -1).containsEntry("warning_area", "K2").containsEntry("video_path", "video/v1.mp4").containsEntry("image_path", "video/i1.jpg")
                .containsEntry("message", "[路边停车预警]K2球机");
    }
}
