/*
 * Keeps the open WebSocket sessions, adding each on connect and dropping it on close, and
 * broadcasts typed messages to all of them. Each public send method only picks the type tag. send
 * parses the given text so data is embedded as JSON rather than as a quoted string, builds one
 * TextMessage and writes it to every open session in turn.
 */
package com.zenrifen.websocket;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 向所有已连接的前端推送预警、上下行轨迹和上下行车流图表。每条消息为
 * {"type": 种类, "data": 内容}，前端按type区分。
 */
public class WarningSocketHandler extends TextWebSocketHandler {

    /**
     * Copy-on-write, so send iterates a snapshot and connects or closes during a broadcast do not
     * disturb the loop.
     */
    private final Set<WebSocketSession> sessions = new CopyOnWriteArraySet<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.add(session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        sessions.remove(session);
    }

    public void sendExpWarning(String message) throws IOException {
        send("expWarning", message);
    }

    public void sendUpCarTrack(String message) throws IOException {
        send("upCarTrack", message);
    }

    public void sendDownCarTrack(String message) throws IOException {
        send("downCarTrack", message);
    }

    public void sendUpCarCountChart(String message) throws IOException {
        send("upCarCountChart", message);
    }

    public void sendDownCarCountChart(String message) throws IOException {
        send("downCarCountChart", message);
    }

    private void send(String type, String message) throws IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        // message must be valid JSON; a parse failure throws before any session is written to.
        jsonObject.put("data", JSON.parse(message));
        // Built once and reused for every session in the loop below.
        TextMessage textMessage = new TextMessage(jsonObject.toJSONString());
        for (WebSocketSession session : sessions) {
            // A session accepts one message at a time; warnings, tracks and charts come from
            // different threads.
            synchronized (session) {
                // Sessions already closed but not yet removed are skipped.
                if (session.isOpen()) {
                    session.sendMessage(textMessage);
                }
            }
        }
    }
}
