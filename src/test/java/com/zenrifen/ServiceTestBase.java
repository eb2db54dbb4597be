package com.zenrifen;

import standin.CameraStandIn;
import standin.HttpStandIn;
import standin.StandIns;

import com.alibaba.fastjson2.JSONObject;
import io.lettuce.core.RedisClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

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
    protected static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static {
        // what an earlier run left in Redis would be taken up by the scheduled tasks at start
        RedisClient redisClient = RedisClient.create("redis://127.0.0.1:6379/1");
        redisClient.connect().sync().flushdb();
        redisClient.shutdown();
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
    @LocalServerPort
    protected int port;

    @BeforeEach
    void emptyTablesAndRedis() throws InterruptedException {
        // the scheduled statistics start from carTrackDTO; a run already under way ends first
        redisTemplate.delete("carTrackDTO");
        Thread.sleep(300);
        for (String table : new String[]{"car_k_road", "road_info", "car_track", "exp_warning", "exp_warning_temp",
                "dot_data", "data_log", "data_log_temp", "camera", "camera_info", "traffic_event", "strain_temperature"}) {
            jdbcTemplate.execute("TRUNCATE TABLE " + table);
        }
        redisTemplate.getConnectionFactory().getConnection().flushDb();
        HttpStandIn.RECEIVED.clear();
        CameraStandIn.EVENTS.clear();
    }

    @AfterEach
    void restoreOrientationSetting() {
        jdbcTemplate.update("UPDATE system_config SET config_value_ext = config_value WHERE config_type = 'orientation'");
    }

    /**
     * Makes the first orientation row's value and ext differ, so up and down are swapped.
     */
    protected void flipOrientationSetting() {
        jdbcTemplate.update("UPDATE system_config SET config_value_ext = '-1' WHERE id = 1");
    }

    protected long count(String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, Long.class, args);
    }

    protected interface Action {
        void run() throws Exception;
    }

    /**
     * What is printed on standard output and error while the action runs.
     */
    protected static String printed(Action action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    protected JSONObject getJson(String url) throws Exception {
        return com.alibaba.fastjson2.JSON.parseObject(mockMvc.perform(get(url)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    protected JSONObject postJson(String url, String body) throws Exception {
        return com.alibaba.fastjson2.JSON.parseObject(mockMvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * K segments K1..K6 of 1000 m each from distance 0, orientation 1; roads of type 1 (K1至K3,
     * K3至K6), a type 2 road over all of them and a type 3 road K2至K4.
     */
    protected void insertRoads() {
        for (int k = 1; k <= 6; k++) {
            jdbcTemplate.update("INSERT INTO car_k_road VALUES (?, ?, ?, ?, ?, ?, ?, 1, 1)",
                    k, "K" + k, 120 + k / 10.0, 30 + k / 10.0, (k - 1) * 1000, k * 1000, "K" + k);
        }
        jdbcTemplate.update("INSERT INTO road_info (id, road_name, road_key, road_sort, type, start_distance, end_distance, orientation) VALUES "
                + "(1, 'K1至K3', 'a', 1, 1, 0, 3000, 1), (2, 'K3至K6', 'b', 2, 1, 3000, 6000, 1), "
                + "(3, 'K1至K6', 'c', 3, 2, 0, 6000, 1), (4, 'K2至K4', 'd', 4, 3, 1000, 4000, 1)");
    }

    /**
     * A vehicle seen by the sensing host; speed in m/s.
     */
    protected record Car(String id, int distance, float speed, int orientation, int startx, int extendedTag) {
        Car(String id, int distance, float speed, int orientation) {
            this(id, distance, speed, orientation, 0, 0);
        }
    }

    protected static JSONObject entry(LocalDateTime time, List<Car> cars) {
        JSONObject entry = new JSONObject();
        entry.put("time", time.format(FORMAT));
        Function<Function<Car, Object>, List<Object>> column = field -> cars.stream().map(field).toList();
        entry.put("carTempIdList", column.apply(Car::id));
        entry.put("distanceList", column.apply(Car::distance));
        entry.put("speedList", column.apply(Car::speed));
        entry.put("orientationList", column.apply(Car::orientation));
        entry.put("startx", column.apply(Car::startx));
        entry.put("endx", column.apply(car -> car.startx() + 10));
        entry.put("starty", column.apply(car -> 1));
        entry.put("endy", column.apply(car -> 1));
        entry.put("conf", column.apply(car -> 0.9));
        entry.put("extendx", column.apply(car -> 0.0));
        entry.put("widthList", column.apply(car -> 2.0f));
        entry.put("ampList", column.apply(car -> 2.0f));
        entry.put("extendedTagList", column.apply(Car::extendedTag));
        entry.put("diffDistance", column.apply(car -> 0));
        return entry;
    }

    protected static String batch(LocalDateTime endTime, JSONObject... entries) {
        return JSONObject.of("startTime", endTime.minusSeconds(2).format(FORMAT), "endTime", endTime.format(FORMAT), "list", entries).toJSONString();
    }

    protected ResultActions postBatch(String version, LocalDateTime endTime, JSONObject... entries) throws Exception {
        return mockMvc.perform(post("/carStream/getData/" + version).contentType(MediaType.APPLICATION_JSON).content(batch(endTime, entries)));
    }

    /**
     * A data log as getData keeps it, without the batch being processed.
     */
    protected void insertDataLog(LocalDateTime endTime, List<Car> cars) {
        insertDataLog(endTime, entry(endTime, cars));
    }

    protected void insertDataLog(LocalDateTime endTime, JSONObject... entries) {
        jdbcTemplate.update("INSERT INTO data_log (log_time, value_str, create_time) VALUES (?, ?, NOW())", endTime, batch(endTime, entries));
    }

    protected ResultActions postBatch(String version, LocalDateTime endTime, List<Car> cars) throws Exception {
        return postBatch(version, endTime, entry(endTime, cars));
    }

    private static LocalDateTime lastDataStart;

    /**
     * Whole seconds, two minutes after the previous test's, so that the tracks the service still
     * holds from an earlier test lie outside the 35 s it looks back.
     */
    protected static LocalDateTime dataStart() {
        lastDataStart = lastDataStart == null
                ? LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).minusMinutes(50) : lastDataStart.plusMinutes(2);
        return lastDataStart;
    }

    /**
     * Vehicle tempId slows from 60 km/h to a stop over 18 one-second batches and is then lost,
     * while another vehicle drives on; the 24th batch (t0 + 23 s) is the one the stop rules judge.
     */
    protected void feedStop(String version, String tempId, LocalDateTime t0) throws Exception {
        for (int k = 0; k < 24; k++) {
            postBatch(version, t0.plusSeconds(k), stopFrame(tempId, k));
        }
    }

    protected static List<Car> stopFrame(String tempId, int k) {
        List<Car> cars = new ArrayList<>();
        cars.add(new Car(tempId + "-other", 1000 + 22 * k, 22f, 1));
        if (k <= 17) {
            cars.add(new Car(tempId, 3000 + 16 * k, 16.7f - 0.95f * k, 1, 10 * k, 0));
        }
        return cars;
    }
}
