package com.zenrifen;

import standin.CameraStandIn;
import standin.HttpStandIn;
import standin.StandIns;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The started service against the machine's MariaDB (database car_stream_test) and Redis
 * (database 1), with the stand-ins of stubs/ on their own ports. Every test class shares one
 * context; each test starts from empty tables (the seeded settings stay) and an empty Redis.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "DB_URL=jdbc:mariadb://127.0.0.1:3306/car_stream_test?createDatabaseIfNotExist=true",
        "REDIS_DATABASE=1",
        "MONGO_URI=mongodb://127.0.0.1:27018/car_stream",
        "STANDIN_URL=http://127.0.0.1:18081",
        "SIP_LOCAL_PORT=0",
        "SIP_DEVICE_PORT=5070",
        "gb28181.timeout-ms=1000",
        "gb28181.record-seconds=2"})
@AutoConfigureMockMvc
public abstract class ServiceTestBase {

    protected static final CameraStandIn CAMERA = new CameraStandIn();

    static {
        try {
            StandIns.startMongo(27018);
            HttpStandIn.start(18081);
            CAMERA.start(5070);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected RedisTemplate<String, Object> redisTemplate;

    @BeforeEach
    void emptyTablesAndRedis() {
        for (String table : new String[]{"car_k_road", "road_info", "car_track", "exp_warning", "exp_warning_temp",
                "dot_data", "data_log", "data_log_temp", "camera", "camera_info", "traffic_event", "strain_temperature"}) {
            jdbcTemplate.execute("TRUNCATE TABLE " + table);
        }
        redisTemplate.getConnectionFactory().getConnection().flushDb();
        HttpStandIn.RECEIVED.clear();
        CameraStandIn.EVENTS.clear();
    }
}
