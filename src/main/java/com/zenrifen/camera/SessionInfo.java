package com.zenrifen.camera;

import java.util.Random;

import lombok.Data;

@Data
public class SessionInfo {
    private String deviceId;
    private String deviceIp;
    private int deviceSipPort;
    private int localRtpPort;
    private int ssrc;
    private String remoteTag;      // 设备的 To tag（用于 ACK）
    private String callId;         // 设备生成的 Call-ID（用于 ACK/BYE）
    private long inviteCSeq;       // INVITE 的 CSeq number

    // 设备实际的 RTP 接收 IP 和端口（从 SDP 提取）
    private String deviceRtpIp;
    private int deviceRtpPort;

    public SessionInfo(String deviceId, String deviceIp, int deviceSipPort, int localRtpPort) {
        this.deviceId = deviceId;
        this.deviceIp = deviceIp;
        this.deviceSipPort = deviceSipPort;
        this.localRtpPort = localRtpPort;
        this.ssrc = new Random().nextInt() & 0x7FFFFFFF;
    }

    // 唯一流标识（用于日志和管理）
    public String getStreamKey() {
        return deviceId + "@" + deviceRtpIp + ":" + deviceRtpPort;
    }
}
