/*
 * Checks that one client on the /expWarning WebSocket receives a warning, both track lists and
 * both count charts after a batch of car positions and a large warning are posted. Each incoming
 * message is parsed and stored under its "type" field, so the test waits until all five kinds have
 * arrived and then asserts on the latest message of each kind.
 */
package com.zenrifen;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.zenrifen.config.ScheduleTask;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class WarningSocketTest extends ServiceTestBase {

    @Test
    void clientReceivesWarningsTracksAndChartsEachMarkedWithItsKind() throws Exception {
        insertRoads();
        // A concurrent map is used because the handler writes from the WebSocket client's thread
        // while the await loop reads from the test thread; a later message of the same type
        // replaces the earlier one.
        Map<String, JSONObject> received = new ConcurrentHashMap<>();
        WebSocketSession session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                JSONObject json = JSON.parseObject(message.getPayload());
                received.put(json.getString("type"), json);
            }
        }, "ws://127.0.0.1:" + port + "/expWarning").get();

        // The track queues are static and outlive a single test, so they are emptied first; the
        // upCarTrack list is then expected to hold exactly the two up cars posted here.
        ScheduleTask.upCarTrackQueue.clear();
        ScheduleTask.downCarTrackQueue.clear();
        LocalDateTime end = dataStart();
        postBatch("v2", end, entry(end, List.of(new Car("UP1", 1500, 20f, 1), new Car("UP2", 2500, 20f, 1))),
                entry(end, List.of(new Car("DOWN1", 4500, 20f, -1))));
        // The warning at distance 3100 in direction 1 is expected to be named by its segment,
        // K4+100, with 3100 repeated in the message text.
        mockMvc.perform(post("/carStream/addBigWarning").contentType(MediaType.APPLICATION_JSON)
                .content("{\"distance\": 3100, \"orientation\": 1, \"startTime\": \"" + end.format(FORMAT) + "\"}"));

        await().until(() -> received.keySet().containsAll(
                List.of("expWarning", "upCarTrack", "downCarTrack", "upCarCountChart", "downCarCountChart")));
        // Closing first keeps further messages from replacing the stored ones while they are
        // checked.
        session.close();
        assertThat(received.get("expWarning").getJSONObject("data").getString("message")).isEqualTo("[地灾引起重大事件]上行K4+100,断裂后剩余长度3100米");
        assertThat(received.get("upCarTrack").getJSONArray("data")).hasSize(2);
        assertThat(received.get("downCarTrack").getJSONArray("data").getJSONObject(0).getString("tempId")).isEqualTo("DOWN1");
        // The up cars sit at 1500 and 2500, and the second chart entry, K2, is expected to count
        // one of them.
        assertThat(received.get("upCarCountChart").getJSONArray("data").getJSONObject(1))
                .containsEntry("valueX", "K2").containsEntry("valueY", 1);
    }
}
