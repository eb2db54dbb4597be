/*
 * Keeps RTP streams alive by sending a small RTCP sender-report packet to the device every 5
 * seconds. startKeepalive schedules one fixed-rate task per stream key on the shared TaskScheduler
 * and records it in activeStreams. stopKeepalive removes that entry and cancels the task. Each
 * task ends itself after ten minutes, and shutdown cancels any tasks still running when the bean
 * is destroyed.
 */
package com.zenrifen.camera;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PreDestroy;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class RtcpKeepaliveService {

    private final TaskScheduler taskScheduler;

    private final Map<String, KeepaliveTask> activeStreams = new ConcurrentHashMap<>();

    private static final long MAX_KEEPALIVE_DURATION_MS = 600_000; // 10 minutes

    public RtcpKeepaliveService(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    /**
     * Start RTCP keepalive for a stream
     * @param streamKey unique key, e.g. "camera123@192.168.1.10:8000"
     * @param remoteIp device's RTP receiver IP
     * @param rtcpPort typically rtpPort + 1
     * @param ssrc SSRC used in RTP stream
     */
    public void startKeepalive(String streamKey, String remoteIp, int rtcpPort, int ssrc) {
        // This check avoids building a task for a key that is already active. If two callers race
        // past it, computeIfAbsent still runs the scheduling function only once per key.
        if (activeStreams.containsKey(streamKey)) {
            return; // already running
        }

        Instant createTime = Instant.now();

        Runnable task = () -> {
            // Check if 10 minutes have passed
            if (Instant.now().toEpochMilli() - createTime.toEpochMilli() > MAX_KEEPALIVE_DURATION_MS) {
                System.out.println("⏰ RTCP keepalive expired for " + streamKey + ", stopping...");
                stopKeepalive(streamKey);
                return;
            }

            // A new socket on an ephemeral port is opened for each send and closed by
            // try-with-resources. The host name is resolved again on every tick.
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] packet = buildRtcpSr(ssrc);
                DatagramPacket datagram = new DatagramPacket(packet, packet.length,
                        InetAddress.getByName(remoteIp), rtcpPort);
                socket.send(datagram);
                System.out.println("✅ RTCP SR sent to " + remoteIp + ":" + rtcpPort + " for " + streamKey);
            } catch (Exception e) {
                // The exception is logged and not rethrown, because an exception escaping a
                // fixed-rate task would stop all of its later runs.
                System.err.println("❌ RTCP send failed for " + streamKey + ": " + e.getMessage());
            }
        };

        // Schedule every 5 seconds, once per stream key
        activeStreams.computeIfAbsent(streamKey, key -> new KeepaliveTask(taskScheduler.scheduleAtFixedRate(task, 5000), createTime));

        System.out.println("▶️ Started RTCP keepalive for " + streamKey + " (TTL: 10 min)");
    }

    /**
     * Stop keepalive for a stream
     */
    public void stopKeepalive(String streamKey) {
        // The entry is removed before the task is cancelled, so a later startKeepalive for the
        // same key can schedule again. An unknown key returns null, which makes repeated stops
        // harmless.
        KeepaliveTask task = activeStreams.remove(streamKey);
        if (task != null) {
            task.future.cancel(true);
            System.out.println("⏹️ Stopped RTCP keepalive for " + streamKey);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Removing entries while iterating the keySet of a ConcurrentHashMap is allowed.
        activeStreams.keySet().forEach(this::stopKeepalive);
    }

    private static class KeepaliveTask {
        final ScheduledFuture<?> future;
        final Instant createTime;

        KeepaliveTask(ScheduledFuture<?> future, Instant createTime) {
            this.future = future;
            this.createTime = createTime;
        }
    }

    private byte[] buildRtcpSr(int ssrc) {
        byte[] packet = new byte[28];
        packet[0] = (byte) 0x81;
        packet[1] = (byte) 0xC8;
        packet[2] = 0;
        // The length field counts 32-bit words minus one: 28 / 4 - 1 = 6.
        packet[3] = (byte) (packet.length / 4 - 1);
        // The SSRC is written big-endian, so 0x12345678 becomes bytes 12 34 56 78.
        packet[4] = (byte) (ssrc >> 24);
        packet[5] = (byte) (ssrc >> 16);
        packet[6] = (byte) (ssrc >> 8);
        packet[7] = (byte) ssrc;
        long now = System.currentTimeMillis();
        // These bytes carry the low 32 bits of the current time in milliseconds, big-endian. Bytes
        // 12–27 stay zero.
        packet[8] = (byte) (now >> 24);
        packet[9] = (byte) (now >> 16);
        packet[10] = (byte) (now >> 8);
        packet[11] = (byte) now;
        return packet;
    }
}
