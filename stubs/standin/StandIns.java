/*
 * Stand-in for the outside systems of the car-stream service, for development and tests on this
 * machine only: MongoDB (mongo-java-server, memory backend), the HTTP servers (HttpStandIn) and a
 * GB28181 camera gateway (CameraStandIn). Everything listens on 127.0.0.1.
 */
package standin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.slf4j.LoggerFactory;

public class StandIns {

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        int mongoPort = Integer.getInteger("mongo.port", 27017);
        int httpPort = Integer.getInteger("http.port", 18080);
        int sipPort = Integer.getInteger("sip.port", 5060);
        startMongo(mongoPort);
        HttpStandIn.start(httpPort);
        new CameraStandIn().start(sipPort);
        System.out.println("stand-ins: mongodb 127.0.0.1:" + mongoPort + ", http 127.0.0.1:" + httpPort
                + ", camera sip udp 127.0.0.1:" + sipPort);
    }

    public static MongoServer startMongo(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }
}
