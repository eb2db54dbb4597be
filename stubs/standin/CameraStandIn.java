/*
 * Stand-in for a GB28181 camera gateway on 127.0.0.1, speaking SIP over UDP: it answers INVITE
 * with 200 OK and an SDP of its own RTP address, sends RTP packets (an MPEG-PS payload) to the
 * offered port from the ACK until the BYE, answers BYE and MESSAGE with 200 OK, and listens for
 * RTCP on its RTP port + 1. What arrives is printed and kept in EVENTS.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {

    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private DatagramSocket sipSocket;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    private static class Stream {
        DatagramSocket rtp;
        DatagramSocket rtcp;
        SocketAddress target;
        int ssrc;
        volatile boolean sending;
    }

    public void start(int port) throws IOException {
        sipSocket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        daemon(this::receiveSip);
    }

    public void stop() {
        sipSocket.close();
        streams.keySet().forEach(this::endStream);
    }

    private void receiveSip() {
        byte[] buffer = new byte[65535];
        while (!sipSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                sipSocket.receive(packet);
                handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
            } catch (IOException e) {
                // socket closed
            }
        }
    }

    private void handle(String message, SocketAddress from) throws IOException {
        String method = message.substring(0, message.indexOf(' '));
        String callId = find(message, "(?im)^Call-ID:\\s*(\\S+)");
        event(method + " " + find(message, "^\\S+ sip:([^@]+)@"));
        if (method.equals("INVITE")) {
            Stream stream = new Stream();
            stream.rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            stream.rtcp = new DatagramSocket(stream.rtp.getLocalPort() + 1, InetAddress.getByName("127.0.0.1"));
            stream.target = new InetSocketAddress(find(message, "(?m)^c=IN IP4 (\\S+)"),
                    Integer.parseInt(find(message, "(?m)^m=video (\\d+)")));
            stream.ssrc = Integer.parseInt(find(message, "(?m)^y=(\\d+)"));
            streams.put(callId, stream);
            daemon(() -> receiveRtcp(stream));
            String sdp = "v=0\r\no=camera 0 0 IN IP4 127.0.0.1\r\ns=Play\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                    + "m=video " + stream.rtp.getLocalPort() + " RTP/AVP 96\r\na=sendonly\r\na=rtpmap:96 PS/90000\r\n"
                    + "y=" + find(message, "(?m)^y=(\\d+)") + "\r\n";
            reply(message, from, "Content-Type: APPLICATION/SDP\r\n", sdp);
        } else if (method.equals("ACK")) {
            Stream stream = streams.get(callId);
            if (stream != null && !stream.sending) {
                stream.sending = true;
                daemon(() -> sendRtp(stream));
            }
        } else if (method.equals("BYE")) {
            endStream(callId);
            reply(message, from, "", "");
        } else {
            if (method.equals("MESSAGE")) {
                // Every MESSAGE gets a bare 200 OK here. A GB28181 device answers a query such as
                // Catalog with a further MESSAGE carrying the result, which this stub never sends.
                event("MESSAGE " + find(message, "<CmdType>(\\w+)</CmdType>"));
            }
            reply(message, from, "", "");
        }
    }

    private void reply(String request, SocketAddress to, String headers, String body) throws IOException {
        String response = "SIP/2.0 200 OK\r\n"
                + find(request, "(?im)^(Via:.*?)\\r?$") + "\r\n"
                + find(request, "(?im)^(From:.*?)\\r?$") + "\r\n"
                + find(request, "(?im)^(To:.*?)\\r?$") + (find(request, "(?im)^To:.*;(tag)=").isEmpty() ? ";tag=" + UUID.randomUUID().toString().substring(0, 8) : "") + "\r\n"
                + find(request, "(?im)^(Call-ID:.*?)\\r?$") + "\r\n"
                + find(request, "(?im)^(CSeq:.*?)\\r?$") + "\r\n"
                + "Contact: <sip:camera@127.0.0.1:" + sipSocket.getLocalPort() + ">\r\n"
                + headers
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
        byte[] data = response.getBytes(StandardCharsets.UTF_8);
        sipSocket.send(new DatagramPacket(data, data.length, to));
    }

    /**
     * One RTP packet every 40 ms: payload type 96, a PS pack start code and a running counter.
     */
    private void sendRtp(Stream stream) {
        for (int sequence = 0; stream.sending; sequence++) {
            ByteBuffer packet = ByteBuffer.allocate(12 + 188);
            packet.put((byte) 0x80).put((byte) 96).putShort((short) sequence).putInt(sequence * 3600).putInt(stream.ssrc);
            // The 188-byte payload holds only a pack start code and a counter, with the rest left
            // as zeros, so unlike a camera's RTP it carries no decodable PS video.
            packet.putInt(0x000001BA).putInt(sequence);
            try {
                stream.rtp.send(new DatagramPacket(packet.array(), packet.capacity(), stream.target));
                Thread.sleep(40);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void receiveRtcp(Stream stream) {
        byte[] buffer = new byte[1500];
        while (!stream.rtcp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                stream.rtcp.receive(packet);
                event("RTCP " + (buffer[1] & 0xFF) + " ssrc " + ByteBuffer.wrap(buffer, 4, 4).getInt());
            } catch (IOException e) {
                // socket closed
            }
        }
    }

    private void endStream(String callId) {
        Stream stream = streams.remove(callId);
        if (stream != null) {
            stream.sending = false;
            stream.rtp.close();
            stream.rtcp.close();
        }
    }

    private static void event(String event) {
        EVENTS.add(event);
        System.out.println("camera " + event);
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
