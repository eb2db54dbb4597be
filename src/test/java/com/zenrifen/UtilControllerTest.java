/*
 * Exercises the util endpoints that report the JVM heap, list a folder, import cameras and K
 * segments from files at fixed local paths, empty past days' vehicle sets in Redis, start camera
 * streams and rename down-direction roads. Each test prepares its files, table rows or Redis keys,
 * calls the endpoint and checks the stored result. Files it creates are removed in finally blocks,
 * so a failing call leaves nothing behind.
 */
package com.zenrifen;

import standin.CameraStandIn;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class UtilControllerTest extends ServiceTestBase {

    @Test
    void healthyHeapAndFakeHomeDataAnswer() throws Exception {
        mockMvc.perform(get("/util/healthy")).andExpect(jsonPath("$.code").value(200));
        // /util/car reports the JVM maximum heap as text.
        assertThat(getJson("/util/car").getString("data")).startsWith(">>> JVM Max Heap: ");
        JSONObject fake = postJson("/util/getFakeHomeData", "").getJSONObject("data");
        // The fake home data is fixed: 1260 cars for the day and a warning list whose first entry
        // carries a set timestamp.
        assertThat(fake.getIntValue("dayCarCount")).isEqualTo(1260);
        assertThat(fake.getJSONArray("expWarningList").getJSONObject(0).getString("dataTime")).isEqualTo("2025-10-10 12:00:00");
    }

    @Test
    void allTrackListsTheFolderOrSaysItCannot() throws Exception {
        Path folder = Paths.get("/Users/devuser/Desktop/15");
        FileSystemUtils.deleteRecursively(folder);
        // With the folder deleted, the message naming it must appear in the printed output.
        assertThat(printed(() -> getJson("/util/allTrack"))).contains("无法访问目录: /Users/devuser/Desktop/15");
        Files.createDirectories(folder);
        try {
            Files.write(folder.resolve("1.png"), new byte[]{1});
            Files.write(folder.resolve("1.txt"), new byte[]{1});
            // Only the .png file is listed; the .txt file beside it is filtered out.
            assertThat(printed(() -> assertThat(getJson("/util/allTrack").getJSONArray("data")).containsExactly("1.png"))).doesNotContain("无法访问目录");
        } finally {
            FileSystemUtils.deleteRecursively(folder);
        }
    }

    @Test
    void camerasAreImportedFromTheCameraList() throws Exception {
        Path file = Paths.get("/Users/devuser/Work/project/paltform-java/doc/camera.txt");
        Files.createDirectories(file.getParent());
        try {
            // Two lines carry a DeviceID and a Name; the third carries neither and must produce no
            // camera.
            Files.write(file, List.of("DeviceID: 34020000001320000001 | Name: G1512K5+100金向_1",
                    "DeviceID: 34020000001320000002 | Name: G1512K9+050宁向-2", "其他行"));
            getJson("/util/test1");
        } finally {
            Files.delete(file);
        }
        // From each name, the part before K and the trailing _1 or -2 are dropped. The K mark
        // gives the distance (K5+100 is 5100, K9+050 is 9050), and the direction word gives
        // orientation -1 or 1.
        assertThat(jdbcTemplate.queryForList("SELECT CONCAT(id, ' ', device_id, ' ', name, ' ', distance, ' ', orientation) FROM camera ORDER BY id", String.class))
                .containsExactly("1 34020000001320000001 K5+100金向 5100 -1", "2 34020000001320000002 K9+050宁向 9050 1");
    }

    @Test
    void kSegmentsAreImportedFromTheSpreadsheetInBothDirections() throws Exception {
        Path file = Paths.get("/Users/devuser/Desktop/road.xls");
        Files.createDirectories(file.getParent());
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // Columns 4 and 5 hold the start and end distances and column 6 the K mark; every
            // number is written as a double, the type POI numeric cells hold.
            Object[][] rows = {{1, "K100", 120.1, 30.1, 0, 1000, "K1+000", 1, 1}, {2, "K2", 120.2, 30.2, 1000, 2000, "K2", 1, 1}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (rows[r][c] instanceof String) {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    } else {
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    }
                }
            }
            workbook.write(out);
        }
        try {
            getJson("/util/test6");
        } finally {
            Files.delete(file);
        }
        // Each sheet row is imported twice: ids 1 and 2 with orientation 1, and ids 3 and 4 with
        // -1. k_tag is the K mark cut at '+', and the second row's name K2 is stored as K200.
        assertThat(jdbcTemplate.queryForList("SELECT CONCAT(id, ' ', kName, ' ', distance, ' ', distanceEnd, ' ', k_tag, ' ', orientation) FROM car_k_road ORDER BY id", String.class))
                .containsExactly("1 K100 0 1000 K1 1", "2 K200 1000 2000 K2 1", "3 K100 0 1000 K1 -1", "4 K200 1000 2000 K2 -1");
    }

    @Test
    void vehicleSetsOfThePastDaysAreDroppedFromRedis() throws Exception {
        // Two days back, so the keys belong to a past day.
        LocalDate day = LocalDate.now().minusDays(2);
        String roads = "[{\"roadName\": \"K1至K3\", \"daySumCarCountUnique\": 1, \"dayCarTempIdSet\": [\"a\"], \"hourItemList\": [{\"hour\": 9, \"tempIdSet\": [\"a\"]}]}]";
        for (String key : new String[]{day + "-roadInfoList", "1-roadInfoList-" + day, "-1-customRoadInfoList-" + day}) {
            redisTemplate.opsForValue().set(key, JSON.parseArray(roads));
        }
        getJson("/util/test2");
        for (String key : new String[]{day + "-roadInfoList", "1-roadInfoList-" + day, "-1-customRoadInfoList-" + day}) {
            JSONObject road = JSON.parseArray(redisTemplate.opsForValue().get(key).toString()).getJSONObject(0);
            assertThat(road.getJSONArray("dayCarTempIdSet")).as(key).isEmpty();
            assertThat(road.getJSONArray("hourItemList").getJSONObject(0).getJSONArray("tempIdSet")).as(key).isEmpty();
            // The unique count survives while both id sets are emptied, for all three key forms.
            assertThat(road.getIntValue("daySumCarCountUnique")).isEqualTo(1);
        }
    }

    @Test
    void streamsOfARangeOfCamerasAreStarted() throws Exception {
        // Camera id 1 holds the highest device id, so the two ACKs expected below show that
        // start=0 and end=1 do not pick cameras in id order, and that both ends are included.
        jdbcTemplate.update("INSERT INTO camera (id, device_id, name) VALUES (1, '34020000001320000003', 'c'), "
                + "(2, '34020000001320000001', 'a'), (3, '34020000001320000002', 'b')");
        getJson("/util/test5?start=0&end=1");
        try {
            await().until(() -> CameraStandIn.EVENTS.containsAll(List.of("ACK 34020000001320000001", "ACK 34020000001320000002")));
            assertThat(CameraStandIn.EVENTS).doesNotContain("INVITE 34020000001320000003");
        } finally {
            // Both started streams are stopped even when the wait fails, so no stream outlives the
            // test.
            getJson("/gb28181/stop/34020000001320000001");
            getJson("/gb28181/stop/34020000001320000002");
        }
    }

    @Test
    void downRoadNamesAreTurnedAround() throws Exception {
        // Only the down road (orientation -1) has its two ends swapped; the up road keeps its
        // name.
        jdbcTemplate.update("INSERT INTO road_info (id, road_name, orientation) VALUES (1, 'K1至K6', -1), (2, 'K1至K3', 1)");
        getJson("/util/test7");
        assertThat(jdbcTemplate.queryForList("SELECT road_name FROM road_info ORDER BY id", String.class)).containsExactly("K6至K1", "K1至K3");
    }
}
