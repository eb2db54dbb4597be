/*
 * Controls the cameras behind one GB28181 gateway over SIP on a single UDP socket, and receives
 * their RTP streams. init binds the socket and starts a daemon thread running receiveSip. That
 * thread hands each final response to the transaction waiting on the same Via branch, and answers
 * device requests with 200 OK. startStream and stopStream send requests through transaction and
 * request, keeping per-device state in sessions and rtpSockets; each started stream gets its own
 * RTP socket, receiver thread and RTCP keepalive. recording claims the nearest cameras in
 * recordPaths, then starts and later stops their streams without waiting. request and send read
 * sipSocket, so init must have run first.
 */
package com.zenrifen.camera;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrifen.mapper.CameraMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.entity.Camera;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.SystemConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 通过GB28181 SIP（UDP）控制网关下的球机：点播（INVITE/ACK）、停止（BYE）、目录查询（MESSAGE），
 * 并接收球机推送的RTP流，录像时把负载（PS流）写入文件。
 */
@Service
public class Gb28181SipService {

    /**
     * Both sockets bind to this address, and it is written into Via, Contact and the SDP o= and c=
     * lines, so the device sends replies and media here.
     */
    @Value("${gb28181.local-ip}")
    private String localIp;
    /**
     * SIP port bound in init; request reads the real port back from sipSocket rather than from
     * this field.
     */
    @Value("${gb28181.local-port}")
    private int localPort;
    /**
     * Our SIP id, used in From, Contact, the SDP origin and the Subject header.
     */
    @Value("${gb28181.local-id}")
    private String localId;
    /**
     * Domain written into the From and To URIs, while request URIs carry deviceIp instead.
     */
    @Value("${gb28181.domain}")
    private String domain;
    /**
     * send always targets this one address and devicePort, whichever device or channel the request
     * names.
     */
    @Value("${gb28181.device-ip}")
    private String deviceIp;
    @Value("${gb28181.device-port}")
    private int devicePort;
    /**
     * The catalog MESSAGE is addressed to this id and sends it as DeviceID in its body.
     */
    @Value("${gb28181.device-id}")
    private String gatewayId;
    /**
     * How long transaction waits for a final response before giving up and returning null.
     */
    @Value("${gb28181.timeout-ms}")
    private long timeoutMs;
    /**
     * Delay after a successful recording start before the scheduled stopStream runs.
     */
    @Value("${gb28181.record-seconds}")
    private long recordSeconds;

    /**
     * Started for each stream under its stream key and stopped with it in stopStream.
     */
    @Resource
    private RtcpKeepaliveService rtcpKeepaliveService;
    @Resource
    private CameraMapper cameraMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;

    /**
     * Bound in init; shared by the receiver thread and every sender.
     */
    private DatagramSocket sipSocket;
    /**
     * Shared counter for the CSeq of all requests and the catalog SN; an INVITE reserves one
     * number and its ACK reuses it.
     */
    private final AtomicLong cSeq = new AtomicLong(1);
    // 等待最终应答的事务，key为Via的branch
    private final Map<String, CompletableFuture<String>> transactions = new ConcurrentHashMap<>();
    /**
     * One SessionInfo per device id; putIfAbsent on this map is what refuses a second concurrent
     * stream to the same device.
     */
    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    /**
     * Closing the socket stored here is what ends that device's receiveRtp loop.
     */
    private final Map<String, DatagramSocket> rtpSockets = new ConcurrentHashMap<>();
    // 正在录像的球机及其录像文件
    private final Map<String, String> recordPaths = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() throws IOException {
        // The SIP socket must exist before the receiver thread starts, since receiveSip loops on
        // its isClosed state.
        sipSocket = new DatagramSocket(localPort, InetAddress.getByName(localIp));
        Thread thread = new Thread(this::receiveSip, "gb28181-sip");
        thread.setDaemon(true);
        thread.start();
    }

    @PreDestroy
    public void shutdown() {
        // BYEs go out first because stopStream still needs the open socket; closing it afterwards
        // makes receiveSip leave its loop.
        sessions.keySet().forEach(this::stopStream);
        sipSocket.close();
    }

    /**
     * 点播通道，收到200 OK后回ACK并保持会话；record为true时把收到的流写入录像文件
     */
    public boolean startStream(String deviceId, String channelId, boolean record) {
        return startStream(deviceId, channelId, record ? recordPath(deviceId) : null);
    }

    /**
     * Steps run in order: open the RTP socket (its port goes into the SDP), claim the device,
     * INVITE, then on 200 read the dialog data, send ACK, and start the receiver and keepalive. A
     * failure before the 200 undoes the claim and closes the socket. A null recordPath means the
     * stream is received but not written.
     */
    private boolean startStream(String deviceId, String channelId, String recordPath) {
        DatagramSocket rtpSocket;
        try {
            // Port 0 lets the system pick a free port, which the SDP m= line then offers.
            rtpSocket = new DatagramSocket(0, InetAddress.getByName(localIp));
        } catch (IOException e) {
            return false;
        }
        SessionInfo session = new SessionInfo(deviceId, deviceIp, devicePort, rtpSocket.getLocalPort());
        // 占住设备，同一球机同时只有一个会话
        if (sessions.putIfAbsent(deviceId, session) != null) {
            rtpSocket.close();
            return false;
        }
        rtpSockets.put(deviceId, rtpSocket);
        // Stored before sending, so transaction reuses this number for the INVITE and the ACK can
        // pair with it.
        session.setInviteCSeq(cSeq.getAndIncrement());
        // The From tag of the dialog is the SSRC, so ACK and BYE can rebuild it from the session.
        String sdp = "v=0\r\n"
                + "o=" + localId + " 0 0 IN IP4 " + localIp + "\r\n"
                + "s=Play\r\n"
                + "c=IN IP4 " + localIp + "\r\n"
                + "t=0 0\r\n"
                + "m=video " + session.getLocalRtpPort() + " RTP/AVP 96\r\n"
                + "a=recvonly\r\n"
                + "a=rtpmap:96 PS/90000\r\n"
                + "y=" + String.format("%010d", session.getSsrc()) + "\r\n";
        // The URI names the channel but points at the gateway address and port.
        String uri = "sip:" + channelId + "@" + deviceIp + ":" + devicePort;
        String response = transaction("INVITE " + uri + " SIP/2.0\r\n",
                "<sip:" + channelId + "@" + domain + ">",
                IdUtil.simpleUUID() + "@" + localIp, session, "INVITE",
                "Subject: " + channelId + ":" + session.getSsrc() + "," + localId + ":0\r\n"
                        + "Content-Type: APPLICATION/SDP\r\n", sdp);
        // Provisional responses never arrive here because receiveSip drops them, so any other
        // final code or a timeout counts as failure.
        if (response == null || !response.startsWith("SIP/2.0 200")) {
            sessions.remove(deviceId);
            rtpSockets.remove(deviceId);
            rtpSocket.close();
            return false;
        }
        // To tag and Call-ID are reused by ACK and BYE; the answer's c= and m= lines give the
        // device's media address for the RTCP keepalive.
        session.setRemoteTag(find(response, "(?im)^To:.*;tag=([^;\\s]+)"));
        session.setCallId(find(response, "(?im)^Call-ID:\\s*(\\S+)"));
        session.setDeviceRtpIp(find(response, "(?m)^c=IN IP4 (\\S+)"));
        session.setDeviceRtpPort(Integer.parseInt(find(response, "(?m)^m=video (\\d+)")));
        // ACK carries the INVITE's CSeq number with method ACK and no body, and is sent without
        // waiting because it gets no response.
        send(request("ACK " + uri + " SIP/2.0\r\n", to(session, channelId), session.getCallId(),
                session, session.getInviteCSeq() + " ACK", "", ""));

        Thread thread = new Thread(() -> receiveRtp(rtpSocket, recordPath), "gb28181-rtp-" + deviceId);
        thread.setDaemon(true);
        thread.start();
        // RTCP is sent to the port right above the device's RTP port.
        rtcpKeepaliveService.startKeepalive(session.getStreamKey(), session.getDeviceRtpIp(),
                session.getDeviceRtpPort() + 1, session.getSsrc());
        return true;
    }

    /**
     * 发送BYE结束会话
     */
    public boolean stopStream(String deviceId) {
        // Removing first makes a concurrent second stop return false and frees the device for a
        // new start.
        SessionInfo session = sessions.remove(deviceId);
        if (session == null) {
            return false;
        }
        // The BYE result is ignored, so cleanup below runs even if the device does not answer
        // within timeoutMs.
        transaction("BYE sip:" + deviceId + "@" + session.getDeviceIp() + ":" + session.getDeviceSipPort() + " SIP/2.0\r\n",
                to(session, deviceId), session.getCallId(), session, "BYE", "", "");
        rtcpKeepaliveService.stopKeepalive(session.getStreamKey());
        // Closing the socket makes the blocked receive in receiveRtp throw, which ends that thread
        // and closes its record file.
        rtpSockets.remove(deviceId).close();
        // Releases the recording claim, so a later warning at this camera starts a new file.
        recordPaths.remove(deviceId);
        return true;
    }

    /**
     * 向网关查询设备目录
     */
    public void sendCatalogQuery() throws Exception {
        // The SN is read before transaction takes getAndIncrement, so with no concurrent request
        // the SN equals the MESSAGE's CSeq; e.g. counter 7 gives SN 7 and CSeq 7 MESSAGE.
        String body = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\r\n"
                + "<Query>\r\n"
                + "<CmdType>Catalog</CmdType>\r\n"
                + "<SN>" + cSeq.get() + "</SN>\r\n"
                + "<DeviceID>" + gatewayId + "</DeviceID>\r\n"
                + "</Query>\r\n";
        String response = transaction("MESSAGE sip:" + gatewayId + "@" + deviceIp + ":" + devicePort + " SIP/2.0\r\n",
                "<sip:" + gatewayId + "@" + domain + ">", IdUtil.simpleUUID() + "@" + localIp, null, "MESSAGE",
                "Content-Type: Application/MANSCDP+xml\r\n", body);
        // Only a timeout fails; any final response, even an error code, returns normally.
        if (response == null) {
            throw new TimeoutException("目录查询无应答");
        }
    }

    /**
     * 按预警位置（及方向）找最近的球机录像，不等待点播结果，返回录像文件路径；球机已在录像时返回正在写的文件；没有球机时返回空列表
     */
    public List<String> recording(ExpWarning expWarning) {
        List<String> videoList = new ArrayList<>();
        // When the warning has no orientation the condition is false, the filter is skipped and
        // every camera is a candidate.
        List<Camera> cameraList = cameraMapper.selectList(Wrappers.<Camera>lambdaQuery()
                .eq(expWarning.getOrientation() != null, Camera::getOrientation, expWarning.getOrientation()));
        if (cameraList.isEmpty()) {
            return videoList;
        }
        // Gap is the absolute distance difference; e.g. a warning at 5000 with cameras at 9000 and
        // 5100 gives gaps 4000 and 100, so the 5100 camera is nearest.
        Comparator<Camera> byGap = Comparator.comparingInt(camera -> Math.abs(camera.getDistance() - expWarning.getDistance()));
        Camera nearest = cameraList.stream().min(byGap).get();
        for (Camera camera : cameraList) {
            // Every camera tied with the smallest gap records, so two equally near cameras both
            // get files.
            if (byGap.compare(camera, nearest) != 0) {
                continue;
            }
            String deviceId = camera.getDeviceId();
            // The name becomes warningId_deviceId_millis.ps in the configured folder.
            String path = recordPath(expWarning.getId() + "_" + deviceId);
            // putIfAbsent claims the camera; if another warning holds it, that warning's file path
            // is returned and no second stream starts.
            String currentPath = recordPaths.putIfAbsent(deviceId, path);
            if (currentPath != null) {
                videoList.add(currentPath);
                continue;
            }
            videoList.add(path);
            // Runs on the common pool so the caller gets paths at once; the file may not exist yet
            // when they are returned.
            CompletableFuture.runAsync(() -> {
                if (startStream(deviceId, deviceId, path)) {
                    CompletableFuture.runAsync(() -> stopStream(deviceId),
                            CompletableFuture.delayedExecutor(recordSeconds, TimeUnit.SECONDS));
                } else {
                    // The two-argument remove drops only this claim, leaving one made since by
                    // another warning.
                    recordPaths.remove(deviceId, path);
                }
            });
        }
        return videoList;
    }

    /**
     * The folder comes from the system_config row whose config_type is fileLocation and is read on
     * every call; the millisecond suffix separates files made at different times.
     */
    private String recordPath(String name) {
        SystemConfig fileConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "fileLocation"));
        return Paths.get(fileConfig.getConfigValue(), name + "_" + System.currentTimeMillis() + ".ps").toString();
    }

    /**
     * Adds the device's tag taken from the 200, so in-dialog requests match the existing dialog.
     */
    private String to(SessionInfo session, String channelId) {
        return "<sip:" + channelId + "@" + domain + ">;tag=" + session.getRemoteTag();
    }

    /**
     * 发送请求并等待最终应答，超时返回null
     */
    private String transaction(String requestLine, String to, String callId, SessionInfo session, String method,
                               String headers, String body) {
        // INVITE uses the number reserved in the session so the ACK can share it; every other
        // request takes the next number, e.g. an INVITE holding 5 and a later BYE taking 8.
        long number = session != null && "INVITE".equals(method) ? session.getInviteCSeq() : cSeq.getAndIncrement();
        String request = request(requestLine, to, callId, session, number + " " + method, headers, body);
        // The branch is read back from the built request; receiveSip looks up responses by the
        // same key.
        String branch = find(request, "branch=([^;\\s]+)");
        CompletableFuture<String> future = new CompletableFuture<>();
        // Registered before sending so a fast response cannot arrive before its future exists.
        transactions.put(branch, future);
        try {
            send(request);
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A timeout or interrupt yields null, the only failure callers see; send swallows its
            // own I/O errors, which then surface as a timeout.
            return null;
        } finally {
            // Removed in every case, so a late response finds no future and is dropped.
            transactions.remove(branch);
        }
    }

    private String request(String requestLine, String to, String callId, SessionInfo session, String cSeqValue,
                           String headers, String body) {
        // In-dialog requests use the session's SSRC as From tag; standalone ones get the first 10
        // hex characters of a random UUID.
        String fromTag = session != null ? String.valueOf(session.getSsrc()) : IdUtil.fastSimpleUUID().substring(0, 10);
        // Each call makes a fresh branch with the z9hG4bK prefix, so every request, ACK and BYE
        // included, is its own transaction key. Content-Length counts UTF-8 bytes, the same
        // encoding send uses.
        return requestLine
                + "Via: SIP/2.0/UDP " + localIp + ":" + sipSocket.getLocalPort() + ";rport;branch=z9hG4bK" + IdUtil.fastSimpleUUID() + "\r\n"
                + "From: <sip:" + localId + "@" + domain + ">;tag=" + fromTag + "\r\n"
                + "To: " + to + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cSeqValue + "\r\n"
                + "Contact: <sip:" + localId + "@" + localIp + ":" + sipSocket.getLocalPort() + ">\r\n"
                + "Max-Forwards: 70\r\n"
                + headers
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n"
                + body;
    }

    /**
     * Errors are printed and swallowed, so a waiting transaction simply times out.
     */
    private void send(String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            sipSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(deviceIp), devicePort));
        } catch (IOException e) {
            System.err.println("SIP发送失败: " + e.getMessage());
        }
    }

    /**
     * 应答交给等待的事务，设备发来的请求（心跳、目录应答等）回200 OK
     */
    private void receiveSip() {
        // One buffer serves every packet; its bytes are copied into a String before the next
        // receive overwrites them.
        byte[] buffer = new byte[65535];
        while (!sipSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                sipSocket.receive(packet);
            } catch (IOException e) {
                // Any receive error, including the one from closing the socket, loops back to the
                // isClosed check, which ends the thread after shutdown.
                continue;
            }
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (message.startsWith("SIP/2.0")) {
                CompletableFuture<String> future = transactions.get(find(message, "branch=([^;\\s]+)"));
                // 1xx responses are skipped so the waiter gets only the final one; a response
                // whose transaction already ended finds no future and is dropped.
                if (future != null && !message.startsWith("SIP/2.0 1")) {
                    future.complete(message);
                }
            } else if (!message.startsWith("ACK")) {
                StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
                // Copies the five transaction-identifying headers as whole lines; the multiline
                // pattern captures each line without its trailing carriage return.
                for (String header : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
                    ok.append(find(message, "(?im)^(" + header + ":.*?)\\r?$")).append("\r\n");
                }
                byte[] data = ok.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
                try {
                    // The reply goes back to the packet's source address rather than to deviceIp.
                    sipSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    System.err.println("SIP应答失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 接收RTP，录像时去掉RTP头把负载写入文件，直到会话结束关闭socket
     */
    private void receiveRtp(DatagramSocket rtpSocket, String recordPath) {
        byte[] buffer = new byte[65535];
        // The null stream discards payload when not recording, so the loop still drains the
        // socket; try-with-resources closes the file when the loop ends.
        try (OutputStream out = recordPath == null ? OutputStream.nullOutputStream() : openRecord(recordPath)) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                rtpSocket.receive(packet);
                // The RTP fixed header is 12 bytes plus 4 per CSRC, with the count in the low 4
                // bits of the first byte; e.g. 0x80 gives 12 and 0x82 gives 20.
                int headerLength = 12 + 4 * (buffer[0] & 0x0F);
                // With the extension bit set, add the 4-byte extension header plus 4 bytes per
                // word of its 16-bit length; e.g. 0x90 with length 1 gives 12 + 4 + 4 = 20.
                if ((buffer[0] & 0x10) != 0) {
                    headerLength += 4 + 4 * (((buffer[headerLength + 2] & 0xFF) << 8) | (buffer[headerLength + 3] & 0xFF));
                }
                // Packets with nothing after the header write nothing; flushing each packet lets
                // the file grow while recording runs.
                if (packet.getLength() > headerLength) {
                    out.write(buffer, headerLength, packet.getLength() - headerLength);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // socket closed by stopStream
        }
    }

    private OutputStream openRecord(String recordPath) throws IOException {
        // Missing folders are created first, so the configured location need not exist in advance.
        Files.createDirectories(Paths.get(recordPath).getParent());
        return new FileOutputStream(recordPath);
    }

    /**
     * Returns the first capture group of the first match, or an empty string when nothing matches,
     * so callers never get null; the pattern is compiled on every call.
     */
    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
