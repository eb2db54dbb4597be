package com.zenrifen;

import standin.HttpStandIn;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class QueriesAndSettingsTest extends ServiceTestBase {

    @Test
    void tracksImportedIntoMongoDbAreQueriedForAtMost30Seconds() throws Exception {
        insertRoads();
        // This starts two minutes after the previous test's start, so tracks still held from
        // earlier tests fall outside the look-back.
        LocalDateTime t0 = dataStart();
        for (int k = 0; k < 3; k++) {
            // Three logs 10 s apart: Q1 moves by one metre each time, and Q2 stays put in the
            // other direction.
            insertDataLog(t0.plusSeconds(10 * k), List.of(new Car("Q1", 1500 + k, 10f, 1), new Car("Q2", 2500, 10f, -1)));
        }
        // This imports the logged batches from t0 to t0 + 20 s into MongoDB before the track query
        // can find them.
        getJson("/warning/test1?startDate=" + t0.format(FORMAT) + "&endDate=" + t0.plusSeconds(20).format(FORMAT));

        String window = "{\"startDateTime\": \"%s\", \"endDateTime\": \"%s\"}";
        // A window of t0 to t0 + 10 s covers two of the three logs, so each vehicle appears twice,
        // giving four tracks.
        JSONArray tracks = postJson("/carStream/carTrackList", String.format(window, t0.format(FORMAT), t0.plusSeconds(10).format(FORMAT))).getJSONArray("data");
        assertThat(tracks).extracting(track -> ((JSONObject) track).getString("tempId")).containsExactlyInAnyOrder("Q1", "Q2", "Q1", "Q2");
        assertThat(tracks.getJSONObject(0).getString("realKName")).startsWith("K");
        // A window of 31 s is one second over the limit and is answered with a message instead of
        // data.
        assertThat(postJson("/carStream/carTrackList", String.format(window, t0.format(FORMAT), t0.plusSeconds(31).format(FORMAT))).getString("message"))
                .isEqualTo("最多支持30区间秒查询");
    }

    @Test
    void typesCamerasAndKSegmentsAreListed() throws Exception {
        insertRoads();
        // The rows are inserted in reverse order, so C1 coming first shows that the list is
        // sorted; code and name order agree here.
        jdbcTemplate.update("INSERT INTO camera_info (code, name) VALUES ('C2', 'b'), ('C1', 'a')");
        JSONArray types = getJson("/carStream/expType/list").getJSONArray("data");
        // The first entry is the catch-all with typeValue 0, followed by the real types, for 12
        // entries in all.
        assertThat(types.getJSONObject(0)).containsEntry("name", "全部类型").containsEntry("typeValue", 0);
        assertThat(types).hasSize(12);
        assertThat(getJson("/carStream/camera/list").getJSONArray("data").getJSONObject(0)).containsEntry("code", "C1");
        // The count is the six K segments of insertRoads.
        assertThat(getJson("/carStream/kList").getJSONArray("data")).hasSize(6);
    }

    @Test
    void settingsAreListedUpdatedAndTheirDirectionFollowsTheKSegments() throws Exception {
        insertRoads();
        assertThat(getJson("/carStream/configList?configType=carWidth").getJSONArray("data")).singleElement()
                .satisfies(config -> assertThat((JSONObject) config).containsEntry("configValue", "2.5"));
        // The orientation value is derived from the K segments: with distances rising from K1, it
        // reads 1.
        assertThat(getJson("/carStream/orientationConfigList").getJSONArray("data").getJSONObject(0)).containsEntry("configValue", "1");
        // Mirroring the first two segments' distances makes them fall, and the derived value turns
        // to -1.
        jdbcTemplate.update("UPDATE car_k_road SET distance = 10000 - distance WHERE id <= 2");
        assertThat(getJson("/carStream/orientationConfigList").getJSONArray("data").getJSONObject(0)).containsEntry("configValue", "-1");

        postJson("/carStream/updateConfigList", "[{\"id\": 3, \"configValue\": \"3.0\"}]");
        // The update changes only the value and keeps the row's config_type.
        assertThat(jdbcTemplate.queryForMap("SELECT config_value, config_type FROM system_config WHERE id = 3"))
                .containsEntry("config_value", "3.0").containsEntry("config_type", "carWidth");
        // Settings are not truncated between tests, so the seeded width is put back.
        jdbcTemplate.update("UPDATE system_config SET config_value = '2.5' WHERE id = 3");
    }

    @Test
    void distancesAreKeptInRedis() throws Exception {
        getJson("/carStream/updateDistance?distance=12.7&type=2");
        // Type 2 sets distance2; 12.7 comes back as 12, and the never-set distance1 reads 0.
        assertThat(getJson("/carStream/getDistance").getJSONObject("data")).containsEntry("distance1", 0).containsEntry("distance2", 12);
    }

    @Test
    void mapTilesAreServedFromTheMapLocationFolder() throws Exception {
        // The path is map/z/x/y/tile.png relative to the working directory, matching the z, x and
        // y request parameters.
        Path tile = Paths.get("map", "3", "4", "5", "tile.png");
        Files.createDirectories(tile.getParent());
        try {
            Files.write(tile, new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            mockMvc.perform(get("/carStream/tile/local?z=3&x=4&y=5"))
                    .andExpect(content().contentType("image/png")).andExpect(content().bytes(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
            // No file exists for y = 6, so the response is 404 rather than an empty image.
            mockMvc.perform(get("/carStream/tile/local?z=3&x=4&y=6")).andExpect(status().isNotFound());
        } finally {
            // This runs in finally so that a failed assertion does not leave the folder behind for
            // later runs.
            FileSystemUtils.deleteRecursively(Paths.get("map"));
        }
    }

    @Test
    void liveVideoOfBothCamerasIsRelayed() throws Exception {
        for (String camera : new String[]{"k323", "k328"}) {
            byte[] video = mockMvc.perform(get("/carStream/camera/" + camera)).andExpect(status().isOk())
                    .andExpect(content().contentType("video/mp4")).andReturn().getResponse().getContentAsByteArray();
            // Bytes 4 to 7 of an MP4 file hold the box type "ftyp".
            assertThat(new String(video, 4, 4)).isEqualTo("ftyp");
            assertThat(new String(video, 32, 32)).contains(camera);
        }
    }

    @Test
    void testEventIsPostedToTheGivenAddress() throws Exception {
        assertThat(getJson("/carStream/test1?url=http://127.0.0.1:18081/checkWarning").getIntValue("code")).isEqualTo(200);
        // The event body is fixed and does not depend on the request.
        assertThat(HttpStandIn.received("/checkWarning")).containsExactly("{\"type\":7,\"createTime\":\"2025-10-10 12:00:00\",\"distance\":200}");
        assertThat(getJson("/carStream/test1?url=http://127.0.0.1:18081/nothing").getString("message")).isEqualTo("调用失败:404");
    }
}
