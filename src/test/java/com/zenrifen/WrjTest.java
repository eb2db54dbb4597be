/*
 * Exercises the drone endpoints: storing drone and temperature warnings, listing them, attaching a
 * photo name, confirming a warning, caching the platform login token in Redis, and reading parking
 * spreadsheets from disk to copy model samples. Outgoing login calls are counted through
 * HttpStandIn.received, and the token test works through the Redis key wrjToken that the service
 * reads and writes.
 */
package com.zenrifen;

import standin.HttpStandIn;

import com.alibaba.fastjson2.JSONObject;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class WrjTest extends ServiceTestBase {

    @Test
    void droneAndTemperatureWarningsAreKeptListedPhotographedAndConfirmed() throws Exception {
        insertRoads();
        // A drone warning carries its own type, 3, while temperature warnings are stored as type
        // 2.
        postJson("/wrj/sendWRJWarning", "{\"type\": 3, \"message\": \"落石\", \"imgName\": \"rock.jpg\"}");
        postJson("/wrj/sendTemperatureWarning", "{\"temperature\": 65.5}");
        postJson("/wrj/sendTemperatureWarning", "{\"temperature\": 66.0}");
        // The second temperature report adds no row and does not rewrite the first: only the 65.5
        // message exists as a type-2 warning.
        assertThat(jdbcTemplate.queryForList("SELECT message FROM exp_warning WHERE type = 2", String.class)).containsExactly("高温预警65.5度");
        // The list holds the drone warning and the single temperature warning.
        assertThat(getJson("/wrj/getWRJWarning").getJSONArray("data")).hasSize(2);
        // the dashboard of the day still answers with these warnings, which have no segment
        String today = LocalDate.now().toString();
        assertThat(postJson("/carStream/getHomeData", "{\"startDate\": \"" + today + "\", \"endDate\": \"" + today + "\", \"direction\": 1}")
                .getIntValue("code")).isEqualTo(200);
        assertThat(getJson("/statistics/warningHotChart?date=" + today).getIntValue("code")).isEqualTo(200);

        // An empty image name returns the type-2 warning with upload 1 while no photo name is
        // stored for it.
        JSONObject photo = postJson("/wrj/checkImage", "{\"imgName\": \"\"}").getJSONObject("data");
        assertThat(photo.getIntValue("upload")).isEqualTo(1);
        // Sending the id with a name stores that name in the warning's temp_id column, so the next
        // empty query reports upload 0.
        postJson("/wrj/checkImage", "{\"id\": " + photo.getLong("id") + ", \"imgName\": \"hot.jpg\"}");
        assertThat(postJson("/wrj/checkImage", "{\"imgName\": \"\"}").getJSONObject("data").getIntValue("upload")).isEqualTo(0);
        assertThat(jdbcTemplate.queryForObject("SELECT temp_id FROM exp_warning WHERE type = 2", String.class)).isEqualTo("hot.jpg");

        // Confirming by the same id sets the warning's state to 1.
        getJson("/wrj/sureWRJWarning?warningId=" + photo.getLong("id"));
        assertThat(jdbcTemplate.queryForObject("SELECT state FROM exp_warning WHERE type = 2", Integer.class)).isEqualTo(1);
    }

    @Test
    void platformTokenIsFetchedKeptWhileAcceptedAndRenewedWhenRefused() throws Exception {
        // The first request logs in at the platform once and caches the token.
        String first = getJson("/wrj/getWRJToken").getJSONObject("data").getString("token");
        assertThat(HttpStandIn.received("/api/admin/login")).hasSize(1);
        // A second request reuses the cached token without another login.
        assertThat(getJson("/wrj/getWRJToken").getJSONObject("data").getString("token")).isEqualTo(first);
        assertThat(HttpStandIn.received("/api/admin/login")).hasSize(1);

        // A cached value the platform does not accept makes the service log in again and store the
        // new token under the same key.
        redisTemplate.opsForValue().set("wrjToken", "expired");
        String renewed = getJson("/wrj/getWRJToken").getJSONObject("data").getString("token");
        assertThat(renewed).isNotEqualTo(first).isNotEqualTo("expired").isEqualTo(redisTemplate.opsForValue().get("wrjToken"));
        assertThat(HttpStandIn.received("/api/admin/login")).hasSize(2);
    }

    @Test
    void parkingSpreadsheetsAreReadAndAMatchedModelSampleIsCopied() throws Exception {
        LocalDateTime time = LocalDateTime.now().withNano(0);
        jdbcTemplate.update("INSERT INTO exp_warning (type, temp_id, message, data_time) VALUES (1, 'X9', '[单车停车预警]上行K2', ?)", time);
        // This is a model sample for tempId X9, taken 5 seconds after the warning and marked
        // result 1; dotTest is expected to copy it, leaving two rows that mention X9.
        jdbcTemplate.update("INSERT INTO dot_data (value_str, result, create_time) VALUES ('[{\"tempId\":\"X9\"}]', 1, ?)", time.plusSeconds(5));
        Path folder = Paths.get("/Users/demo/Desktop/停车数据");
        Files.createDirectories(folder);
        try {
            // Zero-based column 7 holds today's date and column 8 the warning text. The text uses
            // full-width brackets where the stored message has ASCII ones, and a match is still
            // expected.
            writeSheet(folder.resolve("0711.xlsx"), 7, time.toLocalDate().toString(), 8, "［单车停车预警］上行K2");
            // This second file has text only in column 12; dotTest2 is expected to print 1/1
            // followed by that text.
            writeSheet(folder.resolve("0704.xlsx"), 12, "停车", 0, "");
            assertThat(getJson("/wrj/dotTest").getIntValue("code")).isEqualTo(200);
            assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM dot_data WHERE value_str LIKE '%X9%'", Integer.class)).isEqualTo(2);
            assertThat(printed(() -> getJson("/wrj/dotTest2"))).contains("1/1 停车");
        } finally {
            Files.deleteIfExists(folder.resolve("0711.xlsx"));
            Files.deleteIfExists(folder.resolve("0704.xlsx"));
        }
    }

    /**
     * Writes a one-sheet workbook whose first row has value at zero-based column cell and other at
     * column otherCell; both the workbook and the file stream are closed when the block ends.
     */
    private static void writeSheet(Path file, int cell, String value, int otherCell, String other) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Row row = workbook.createSheet().createRow(0);
            row.createCell(cell).setCellValue(value);
            row.createCell(otherCell).setCellValue(other);
            workbook.write(out);
        }
    }
}
