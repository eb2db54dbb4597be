/*
 * Exercises the camera endpoints and Gb28181SipService against the camera that CAMERA runs on port
 * 5070. Results are checked through the JSON code field and the entries collected in
 * CameraStandIn.EVENTS. Rows are inserted with jdbcTemplate and read back through the endpoints,
 * and recorded files are read straight from the configured folder. One test stops CAMERA, so it
 * restarts it in finally to keep later tests working.
 */
package com.zenrifen;

import standin.CameraStandIn;

import com.zenrifen.camera.Gb28181SipService;
import com.zenrifen.modal.entity.ExpWarning;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class Gb28181ControllerTest extends ServiceTestBase {

    /**
     * Used both as the device id in the start and stop paths and as the device_id of camera 2 in
     * the recording test.
     */
    private static final String CHANNEL = "34020000001320000001";

    @Autowired
    private Gb28181SipService gb28181SipService;

    @Test
    void startThenStopStreamDrivesTheCamera() throws Exception {
        // The first start must succeed; the second is refused because sessions already holds this
        // id.
        mockMvc.perform(get("/gb28181/start/" + CHANNEL)).andExpect(jsonPath("$.code").value(200));
        // the same channel cannot be started twice
        mockMvc.perform(get("/gb28181/start/" + CHANNEL)).andExpect(jsonPath("$.code").value(500));
        // Polled rather than asserted at once, since this entry is expected to show up only some
        // time after start returns.
        await().until(() -> CameraStandIn.EVENTS.stream().anyMatch(event -> event.startsWith("RTCP 200")));
        assertThat(CameraStandIn.EVENTS).contains("INVITE " + CHANNEL, "ACK " + CHANNEL);

        // stop returns only after the BYE transaction ends, so the BYE entry is checked without
        // waiting.
        mockMvc.perform(get("/gb28181/stop/" + CHANNEL)).andExpect(jsonPath("$.code").value(200));
        assertThat(CameraStandIn.EVENTS).contains("BYE " + CHANNEL);
        // The session was removed by the first stop, so stopping again returns code 500.
        mockMvc.perform(get("/gb28181/stop/" + CHANNEL)).andExpect(jsonPath("$.code").value(500));
    }

    @Test
    void startAgainstASilentGatewayAnswersError() throws Exception {
        // With the camera stopped the INVITE gets no answer, so start returns false after
        // timeoutMs and the endpoint answers 500.
        CAMERA.stop();
        try {
            mockMvc.perform(get("/gb28181/start/" + CHANNEL)).andExpect(jsonPath("$.code").value(500));
        } finally {
            CAMERA.start(5070);
        }
    }

    @Test
    void catalogQueryReachesTheGateway() throws Exception {
        // Succeeds because the gateway answers the MESSAGE; only a timeout would fail the query.
        mockMvc.perform(get("/gb28181/sendCatalogQuery")).andExpect(jsonPath("$.code").value(200));
        assertThat(CameraStandIn.EVENTS).contains("MESSAGE Catalog");
    }

    @Test
    void recordingOfTheNearestCameraFillsOneFileThatIsServed() throws Exception {
        // For a warning at 5000, camera 2 at 5100 (gap 100) beats camera 1 at 9000 (gap 4000), so
        // only CHANNEL should record.
        jdbcTemplate.update("INSERT INTO camera (id, device_id, name, distance, orientation) VALUES "
                + "(1, '34020000001320000009', 'K9', 9000, 1), (2, ?, 'K5', 5100, 1)", CHANNEL);
        String folder = jdbcTemplate.queryForObject("SELECT config_value FROM system_config WHERE config_type = 'fileLocation'", String.class);
        // Deletes files from earlier runs whose names start with 77_, so the waits below can only
        // see this run's file.
        for (File old = recordingOf77(folder); old != null; old = recordingOf77(folder)) {
            Files.delete(old.toPath());
        }

        // Expected to start recording for warning 77; the file name checks below rely on it.
        mockMvc.perform(get("/util/test3").param("id", "77")).andExpect(jsonPath("$.code").value(200));
        // a second warning at the same camera at once shares the recording
        ExpWarning second = new ExpWarning();
        second.setId(78L);
        second.setDistance(5000);
        // Called while warning 77 still holds the claim on CHANNEL, so recording returns the
        // existing path and starts no stream.
        List<String> secondPaths = gb28181SipService.recording(second);

        // More than 1000 bytes shows RTP payload is reaching the file.
        await().until(() -> recordingOf77(folder) != null && recordingOf77(folder).length() > 1000);
        File file = recordingOf77(folder);
        assertThat(file.getName()).startsWith("77_" + CHANNEL);
        assertThat(secondPaths).containsExactly(file.getPath());
        // The file begins with 00 00 01 BA, a PS pack header, so the RTP header was stripped
        // before writing.
        assertThat(Files.readAllBytes(file.toPath())).startsWith(0, 0, 1, (byte) 0xBA);
        // The BYE comes from the delayed stop after recordSeconds, so it has to be awaited.
        await().until(() -> CameraStandIn.EVENTS.contains("BYE " + CHANNEL));
        // Exactly one INVITE, ACK and BYE for CHANNEL shows the second warning started no stream
        // of its own.
        assertThat(CameraStandIn.EVENTS.stream().filter(event -> event.endsWith(" " + CHANNEL)))
                .containsExactly("INVITE " + CHANNEL, "ACK " + CHANNEL, "BYE " + CHANNEL);

        // The endpoint is expected to serve the file's bytes unchanged as video/mp4 and to answer
        // 404 for a path that does not exist.
        mockMvc.perform(get("/gb28181/video").param("videoPath", file.getPath()))
                .andExpect(content().contentType("video/mp4"))
                .andExpect(content().bytes(Files.readAllBytes(file.toPath())));
        mockMvc.perform(get("/gb28181/video").param("videoPath", file.getPath() + ".missing"))
                .andExpect(status().isNotFound());
    }

    @Test
    void trafficEventsAreAddedAndPaged() throws Exception {
        for (int i = 0; i < 3; i++) {
            mockMvc.perform(post("/gb28181/addTraffic").contentType(MediaType.APPLICATION_JSON).content("{}"))
                    .andExpect(jsonPath("$.code").value(200));
        }
        // Three rows with a page size of 2: total counts all rows while records holds only two,
        // which needs the pagination interceptor.
        mockMvc.perform(get("/gb28181/trafficEventList").param("pageNo", "1").param("pageSize", "2"))
                .andExpect(jsonPath("$.data.total").value(3))
                .andExpect(jsonPath("$.data.records.length()").value(2));
    }

    @Test
    void cameraListIsSortedByName() throws Exception {
        // K9 gets the lower id and is inserted first, so a K5-first answer proves sorting by name
        // rather than by id or insert order.
        jdbcTemplate.update("INSERT INTO camera (id, device_id, name) VALUES (1, 'b', 'K9'), (2, 'a', 'K5')");
        mockMvc.perform(get("/gb28181/camera/list"))
                .andExpect(jsonPath("$.data[0].name").value("K5"))
                .andExpect(jsonPath("$.data[1].name").value("K9"));
    }

    /**
     * Returns the first file whose name starts with 77_, or null when the folder or such a file is
     * missing; try-with-resources closes the directory stream.
     */
    private static File recordingOf77(String folder) throws Exception {
        if (!Files.isDirectory(Paths.get(folder))) {
            return null;
        }
        try (Stream<Path> files = Files.list(Paths.get(folder))) {
            return files.filter(path -> path.getFileName().toString().startsWith("77_")).map(Path::toFile).findFirst().orElse(null);
        }
    }
}
