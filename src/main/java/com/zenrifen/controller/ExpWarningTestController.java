/*
 * Replays stored car-track snapshots (DataLog rows whose log time falls between two "yyyy-MM-dd
 * HH:mm:ss" strings, both ends inclusive) through several processing paths, with one GET endpoint
 * under "warning" for each. One path rebuilds the Mongo CarTrack collection, and another reads
 * that collection back, so test1 must run before test2 has data to query. Another path accumulates
 * per-day custom road-segment statistics. customRoadStatistics reads them from Redis keys of the
 * form "<orientation>-customRoadInfoList-<day>", and test4 writes them back after every frame.
 * Other endpoints simulate the live feed through Redis and StatisticsController, post a sample
 * record to the model URL, and move yesterday's ExpWarning rows into the temp table.
 */
package com.zenrifen.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrifen.config.TrackManager;
import com.zenrifen.mapper.CarKRoadMapper;
import com.zenrifen.mapper.DataLogMapper;
import com.zenrifen.mapper.ExpWarningMapper;
import com.zenrifen.mapper.ExpWarningTempMapper;
import com.zenrifen.mapper.RoadInfoMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.dto.CarTrackDTO;
import com.zenrifen.modal.dto.CarTrackData;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.CarTrack;
import com.zenrifen.modal.entity.DataLog;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.ExpWarningTemp;
import com.zenrifen.modal.entity.RoadInfo;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.modal.vo.HomeData;
import com.zenrifen.service.CarTrackV2Service;
import com.zenrifen.service.CarTrackV3Service;
import com.zenrifen.utils.HttpClientProvider;
import com.zenrifen.utils.ResponseResult;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("warning")
public class ExpWarningTestController {

    @Autowired
    private CarTrackV3Service carTrackV3Service;
    @Autowired
    private CarTrackV2Service carTrackV2Service;
    @Resource
    private DataLogMapper dataLogMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;
    @Resource
    private CarKRoadMapper carKRoadMapper;
    @Resource
    private TrackManager trackManager;
    @Resource
    private MongoTemplate mongoTemplate;
    @Resource
    private RoadInfoMapper roadInfoMapper;
    /**
     * Raw RedisTemplate, so values go in and come out as Object; customRoadStatistics relies on
     * the returned object's toString() being parseable JSON.
     */
    @Resource
    private RedisTemplate redisTemplate;
    /**
     * Target of the asynchronous POST in test5.
     */
    @Value("${custom-config.model-url}")
    private String modelUrl;
    /**
     * Called directly by test6 after the simulated feed value is written to Redis.
     */
    @Resource
    private StatisticsController statisticsController;
    @Autowired
    private ExpWarningMapper expWarningMapper;
    @Resource
    private ExpWarningTempMapper expWarningTempMapper;


    /**
     * Regenerates CarTrack documents from the logs; tempId is optional and restricts output to one
     * vehicle.
     */
    @GetMapping("/test1")
    public ResponseResult test1(@RequestParam String startDate,
                         @RequestParam String endDate,
                         @RequestParam(required = false)  String tempId) {

        // Both date parameters must match this pattern exactly or LocalDateTime.parse throws
        // DateTimeParseException before any query runs.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<DataLog> dataLogList = dataLogMapper.selectList(Wrappers.<DataLog>lambdaQuery()
                .ge(DataLog::getLogTime, LocalDateTime.parse(startDate, formatter))
                .le(DataLog::getLogTime, LocalDateTime.parse(endDate, formatter)));

        // Orientation configs, ordered by configSort, are passed unchanged to getCarTrack for
        // every vehicle.
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        // k点信息
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId));

        // Every CarTrack document is deleted first, so after the run the collection holds only
        // this replay's output.
        mongoTemplate.remove(new Query(), CarTrack.class);
        for (DataLog dataLog : dataLogList) {
            CarTrackDTO carTrackDTO = JSONUtil.toBean(dataLog.getValueStr(), CarTrackDTO.class);
            List<CarTrackData> carTrackDataList = carTrackDTO.getList();

            List<CarTrack> carTrackList = new ArrayList<>();
            for (CarTrackData carTrackData : carTrackDataList) {

                // Keeps only frames strictly later than three seconds before the snapshot's end
                // time: with endTime 12:00:10, a frame at 12:00:07 is skipped and one at 12:00:08
                // is processed.
                if (!carTrackData.getTime().isAfter(carTrackDTO.getEndTime().minusSeconds(3))) {
                    // 只处理结束时间前3秒之后的数据
                    continue;
                }
                // 循环车辆
                for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                    // Index i addresses the parallel per-vehicle lists inside CarTrackData; with
                    // tempId set, only positions whose temp id equals it are converted.
                    if (!StrUtil.isEmpty(tempId)) {
                        if (tempId.equals(carTrackData.getCarTempIdList().get(i))) {
                            CarTrack carTrack = carTrackV3Service.getCarTrack(carTrackData, i, orientationConfigList, formatter, carKRoadList);
                            carTrackList.add(carTrack);
                        }
                    } else {
                        CarTrack carTrack = carTrackV3Service.getCarTrack(carTrackData, i, orientationConfigList, formatter, carKRoadList);
                        carTrackList.add(carTrack);
                    }
                }
            }

            // One bulk insert per DataLog, holding all kept frames of that snapshot.
            mongoTemplate.insertAll(carTrackList);

            // Progress output; indexOf rescans the list on every iteration to find the current
            // position.
            System.out.println((dataLogList.indexOf(dataLog) + 1)+"/"+dataLogList.size());

        }
        return ResponseResult.success();
    }

    /**
     * Reads back tracks that test1 wrote, for one vehicle and time window, and hands them to
     * singleCarStop.
     */
    @GetMapping("/test2")
    public ResponseResult test2(@RequestParam String dataStartTime,
                         @RequestParam String dataEndTime,
                         @RequestParam String tempId,
                         @RequestParam int orientation) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        List<SystemConfig> filterAreaList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "filterArea"));

        Query query = new Query();
        query.addCriteria(Criteria.where("tempId").is(tempId));

        // The range is a string comparison, so it follows chronological order only if the stored
        // strings share the same fixed-width pattern as the parameters.
        query.addCriteria(Criteria.where("currentTimeStr").gte(dataStartTime).lte(dataEndTime));

        List<CarTrack> carTrackList = mongoTemplate.find(query, CarTrack.class);

        // dataEndTime doubles as the reference time passed to singleCarStop, together with the
        // requested orientation and all filterArea configs.
        carTrackV3Service.singleCarStop(LocalDateTime.parse(dataEndTime, formatter), orientation, filterAreaList, carTrackList);

        return ResponseResult.success();
    }


    /**
     * Feeds each logged snapshot to the V2 service in log order, pausing 500 ms between them.
     */
    @GetMapping("/test3")
    public ResponseResult test3(@RequestParam String startDate,
                         @RequestParam String endDate) throws InterruptedException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<DataLog> dataLogList = dataLogMapper.selectList(Wrappers.<DataLog>lambdaQuery()
                .ge(DataLog::getLogTime, LocalDateTime.parse(startDate, formatter))
                .le(DataLog::getLogTime, LocalDateTime.parse(endDate, formatter)));


        for (DataLog dataLog : dataLogList) {
            CarTrackDTO carTrackDTO = JSONUtil.toBean(dataLog.getValueStr(), CarTrackDTO.class);
            System.out.println((dataLogList.indexOf(dataLog) + 1)+"/"+dataLogList.size());
            carTrackV2Service.processData(carTrackDTO);
            // The pause makes the request last at least half a second per log: 120 logs take at
            // least 60 s.
            Thread.sleep(500);

        }
        return ResponseResult.success();
    }

    /**
     * Rebuilds per-day custom road-segment statistics by replaying logs, round-tripping the
     * accumulated RoadInfo lists through Redis after each frame.
     */
    @GetMapping("/test4")
    public ResponseResult test4(@RequestParam String startDate,
                         @RequestParam String endDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<DataLog> dataLogList = dataLogMapper.selectList(Wrappers.<DataLog>lambdaQuery()
                .ge(DataLog::getLogTime, LocalDateTime.parse(startDate, formatter))
                .le(DataLog::getLogTime, LocalDateTime.parse(endDate, formatter)));

        List<SystemConfig> carWidthConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "carWidth")
                .orderByAsc(SystemConfig::getConfigSort));

        // Uses only the first carWidth config; an empty list throws IndexOutOfBoundsException and
        // a non-numeric value throws NumberFormatException.
        float carWidth = Float.parseFloat(carWidthConfigList.get(0).getConfigValue());

        List<CarTrack> carTrackList = new ArrayList<>();
        String dayKey = "";
        for (DataLog dataLog : dataLogList) {
            CarTrackDTO carTrackDTO = JSONUtil.toBean(dataLog.getValueStr(), CarTrackDTO.class);
            System.out.println((dataLogList.indexOf(dataLog) + 1)+"/"+dataLogList.size());

            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            List<CarTrackData> carTrackDataList = carTrackDTO.getList();
            // The day key comes from the snapshot's start time, so logs from different days
            // accumulate under different Redis keys.
            dayKey = carTrackDTO.getStartTime().format(dateFormatter);

            // k点信息
            List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId));

            // 计算自定义区间
            List<RoadInfo> positiveCustomRoadInfoList = customRoadStatistics(dayKey, 1);
            // Both orientation lists are reloaded for every DataLog, from Redis if a key exists or
            // from the database otherwise, so counts carry over between logs only through what the
            // frames below wrote.
            List<RoadInfo> negativeCustomRoadInfoList = customRoadStatistics(dayKey, -1);


            // 所有k的标签名称
            List<String> kTagList = new ArrayList<>();
            // Distinct K tags in id order; each frame seeds one DataItem per tag from this list.
            for (CarKRoad carKRoad : carKRoadList) {

                if (!kTagList.contains(carKRoad.getKTag())) {
                    kTagList.add(carKRoad.getKTag());
                }
            }


            List<RoadInfo> customRoadInfoList = new ArrayList<>();
            for (CarTrackData carTrackData : carTrackDataList) {

                // Frames without vehicles are skipped entirely, so they write nothing to Redis.
                if (carTrackData.getCarTempIdList().isEmpty()) {
                    continue;
                }

                List<HomeData.DataItem> dataItemList = new ArrayList<>();
                // 初始化每个k点的数据
                for (String kName : kTagList) {
                    HomeData.DataItem dataItem = new HomeData.DataItem();
                    dataItem.setValueX(kName);
                    dataItemList.add(dataItem);
                }
                // The first vehicle's orientation is applied to every vehicle in the frame.
                int orientation = carTrackData.getOrientationList().get(0);

                // 循环车辆
                for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                    // Distance, extended tag, temp id, width and speed are read from parallel
                    // lists at the same index i.
                    int distance = carTrackData.getDistanceList().get(i);
                    int extendedTag = carTrackData.getExtendedTagList().get(i);
                    if (extendedTag == 1) {
                        // 拓展k，不算
                        continue;
                    }
                    // 该车辆对应的轨迹id
                    String tempId = carTrackData.getCarTempIdList().get(i);
                    float width = carTrackData.getWidthList().get(i);
                    // The speed value is scaled by 3.6, its absolute value taken and truncated to
                    // a whole number: -12.5 becomes 45.0.
                    double speed = (int) Math.abs(carTrackData.getSpeedList().get(i) * 3.6);

                    // For an orientation other than 1 or -1, customRoadInfoList keeps whatever the
                    // last assignment in this DataLog set, which starts as an empty list.
                    if (orientation == 1) {
                        // 前向统计
                        customRoadInfoList = positiveCustomRoadInfoList;
                    } else if (orientation == -1) {
                        // 反向统计
                        customRoadInfoList = negativeCustomRoadInfoList;
                    }

                    // 遍历填充K的区间数据
                    for (RoadInfo roadInfo : customRoadInfoList) {
                        // Segments are half-open: with start 100 and end 200, distance 199 is
                        // counted here and distance 200 goes to the next segment.
                        if (distance >= roadInfo.getStartDistance() && distance < roadInfo.getEndDistance()) {
                            CarTrack carTrack = new CarTrack();
                            carTrack.setId(tempId);
                            carTrack.setWidth(width);
                            carTrack.setOrientation(orientation);
                            carTrackList.add(carTrack);

                            // 自定义路段统计，累加要统计的车辆速度、数量
                            roadInfo.setDaySumSpeed(roadInfo.getDaySumSpeed() + Math.abs(speed));

                            // 统计当天路段车辆统计
                            roadInfo.setDaySumCarCount(roadInfo.getDaySumCarCount() + 1);
                            // 当天车辆平均速度
                            roadInfo.setDayAveSpeed((int) (roadInfo.getDaySumSpeed() / roadInfo.getDaySumCarCount()));
                            // 统计当天路段车辆去重统计
                            roadInfo.getDayCarTempIdSet().add(tempId);
                            // 当天车辆去重数量
                            roadInfo.setDaySumCarCountUnique(roadInfo.getDayCarTempIdSet().size());


                            // The daily sums above count every frame in which a car appears: a car
                            // seen in 5 frames adds 5 to DaySumCarCount but only 1 to the unique
                            // count. The average is truncated, so speeds 45 and 50 give 95 / 2 =
                            // 47. The hour bucket is taken from the frame time.
                            LocalDateTime dateTime = carTrackData.getTime();
                            int hour = dateTime.getHour();

                            // customRoadStatistics pre-creates hours 0 to 23 for each segment, so
                            // every hour value from LocalDateTime finds exactly one bucket.
                            for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                                // 遍历HourItem列表，累加符合条件的item
                                if (hourItem.getHour() == hour) {
                                    // 车辆去重, 再统计时, 判断车辆是否已在该时间段出现过1次
                                    if (!hourItem.getTempIdSet().contains(tempId)) {
                                        // 新车辆，添加到CarItem和Set中
                                        RoadInfo.CarItem carItem = new RoadInfo.CarItem();
                                        // A car's first sighting in this hour creates its CarItem
                                        // with a single width vote, big when width is at least
                                        // carWidth and small otherwise.
                                        carItem.setTempId(tempId);
                                        if (width >= carWidth) {
                                            carItem.setBigWidthCount(1);
                                        } else {
                                            if (width < carWidth) {
                                                carItem.setSmallWidthCount(1);
                                            }
                                        }
                                        hourItem.getTempIdSet().add(tempId);
                                        // carCount is the number of distinct cars seen in the
                                        // hour, kept equal to the size of the id set.
                                        hourItem.setCarCount(hourItem.getTempIdSet().size()); // 同步更新carCount
                                        hourItem.getCarItemList().add(carItem);

                                    } else {
                                        // 直接取出carItem，根据宽度条件更新计数
                                        Optional<RoadInfo.CarItem> optional = hourItem.getCarItemList().stream()
                                                .filter(tempItem -> tempItem.getTempId().equals(tempId)).findFirst();
                                        // Repeat sightings in the same hour add one more width
                                        // vote to the car's existing CarItem.
                                        if (optional.isPresent()) {
                                            RoadInfo.CarItem found = optional.get();
                                            if (width >= carWidth) {
                                                found.setBigWidthCount(found.getBigWidthCount() + 1);
                                            } else {
                                                if (width < carWidth) {
                                                    found.setSmallWidthCount(found.getSmallWidthCount() + 1);
                                                }
                                            }
                                        }
                                    }


                                }
                            }
                        }
                    }
                }
                // After all vehicles of the frame are processed, the small and big car counts for
                // the current hour are recomputed for each segment of the orientation's list.
                for (RoadInfo roadInfo : customRoadInfoList) {
                    // 统计小车、大车数量
                    LocalDateTime dateTime = carTrackData.getTime();
                    int hour = dateTime.getHour();
                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                        // 遍历HourItem列表，累加符合条件的item
                        if (hourItem.getHour() == hour) {
                            // Counts are rebuilt from the full CarItem list on every frame;
                            // without the reset, each frame would add every car again.
                            hourItem.setSmallCarCount(0); //重置一下
                            hourItem.setBigCarCount(0);
                            hourItem.getCarItemList().forEach(carItem -> {
                                // Majority vote per car, with ties going to small: 2 small and 2
                                // big votes count as one small car.
                                if (carItem.getSmallWidthCount() >= carItem.getBigWidthCount()) {
                                    hourItem.setSmallCarCount(hourItem.getSmallCarCount() + 1);
                                } else {
                                    hourItem.setBigCarCount(hourItem.getBigCarCount() + 1);
                                }
                            });
                        }
                    }
                }
                // Only the list for this frame's orientation is saved; for orientation -1 the key
                // starts with "-1-". The next DataLog reloads it through customRoadStatistics.
                redisTemplate.opsForValue().set(orientation+"-customRoadInfoList" + "-" + dayKey, JSON.toJSON(customRoadInfoList));
            }
        }
        return ResponseResult.success();

    }

    /**
     * Returns the accumulated segment list for one day and orientation. A cache miss starts fresh
     * from the type 3 RoadInfo rows, ordered by roadSort.
     */
    private List<RoadInfo> customRoadStatistics(String dayKey, int orientation) {
        Object customRoadInfoListObject = redisTemplate.opsForValue().get(orientation+"-customRoadInfoList" + "-" + dayKey);
        List<RoadInfo> customRoadInfoList;
        if (customRoadInfoListObject == null) {
            // 自定义路段统计
            customRoadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 3)
                    .orderByAsc(RoadInfo::getRoadSort));
            // 自定义路段统计，小时预创建空数据
            for (RoadInfo roadInfo : customRoadInfoList) {
                // Empty buckets for hours 0 to 23 let test4 find an hour item by matching hour
                // without creating one.
                for (int i = 0; i < 24; i++) {
                    RoadInfo.HourItem hourItem = new RoadInfo.HourItem();
                    hourItem.setHour(i);
                    roadInfo.getHourItemList().add(hourItem);
                }
            }
        } else {
            // Restores the counts, id sets and car items exactly as test4 last serialized them.
            customRoadInfoList = JSON.parseArray(customRoadInfoListObject.toString(), RoadInfo.class);
        }
        return customRoadInfoList;
    }


    /**
     * Posts a one-element JSON array with a fixed sample record to modelUrl, and returns success
     * before the model answers.
     */
    @GetMapping("/test5")
    public ResponseResult test5() {

        List<JSONObject> jsonObjectList = new ArrayList<>();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("orientation", 1);
        jsonObject.put("startx", 1);
        jsonObject.put("endx", 2);
        jsonObject.put("speed", 45);
        jsonObject.put("tempId", "1");
        jsonObject.put("time", "2025-10-10 12:00:00");
        jsonObject.put("distance", 100);
        jsonObject.put("kName", "K1");
        jsonObjectList.add(jsonObject);


        Request request = new Request.Builder()
                .url(modelUrl)
                .post(RequestBody.create(MediaType.get("application/json;charset=utf-8"), JSONUtil.toJsonStr(jsonObjectList)))
                .build();
        // enqueue runs the call asynchronously; the callback executes on an OkHttp thread, so its
        // outcome appears only in console output.
        HttpClientProvider.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("模型接口调用失败");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    System.out.println("模型调用成功" + response);
                    // Expects a JSON object with an integer "result"; reading the body with
                    // string() consumes it.
                    JSONObject jsonObject = JSONUtil.parseObj(response.body().string());
                    int result = jsonObject.getInt("result");
                    System.out.println("result = " + result);


                } else {
                    System.out.println("模型调用失败" + response);
                    // On a non-success status the response is closed explicitly, since its body is
                    // never read.
                    response.close();
                }
            }
        });
        return ResponseResult.success();
    }


    /**
     * 模拟实时模拟接口
     */
    @GetMapping("/test6")
    public ResponseResult test6(@RequestParam String startDate,
                                @RequestParam String endDate) {
        // Wipes the entire current Redis database, including every cached customRoadInfoList key,
        // so the simulation starts from empty state; try-with-resources closes the connection.
        try (RedisConnection connection = redisTemplate.getConnectionFactory().getConnection()) {
            connection.flushDb();
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<DataLog> dataLogList = dataLogMapper.selectList(Wrappers.<DataLog>lambdaQuery()
                .ge(DataLog::getLogTime, LocalDateTime.parse(startDate, formatter))
                .le(DataLog::getLogTime, LocalDateTime.parse(endDate, formatter)));
        for (DataLog dataLog : dataLogList) {
            System.out.println((dataLogList.indexOf(dataLog) + 1) + "/" + dataLogList.size());
            // 模拟实时接口接收的数据
            redisTemplate.opsForValue().set("carTrackDTO", dataLog.getValueStr());
            // Each snapshot overwrites the single "carTrackDTO" key before statisticsData runs
            // synchronously, so snapshots are handled strictly one at a time in log order.
            statisticsController.statisticsData();
        }
        return ResponseResult.success();
    }

    /**
     * Moves every ExpWarning created yesterday into ExpWarningTemp, then deletes the originals by
     * id.
     */
    @GetMapping("/test7")
    public ResponseResult test7() {

        // 前一天的开始和结束时间
        LocalDateTime now = LocalDateTime.now();
        // 获取昨天的开始时间和结束时间
        LocalDateTime yesterdayStart = now.minusDays(1).with(LocalTime.MIN);

        // LocalTime.MAX is 23:59:59.999999999, so the inclusive range covers the whole previous
        // calendar day.
        LocalDateTime yesterdayEnd = now.minusDays(1).with(LocalTime.MAX);


        List<ExpWarning> expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                .ge(ExpWarning::getCreateTime, yesterdayStart)
                .le(ExpWarning::getCreateTime, yesterdayEnd));

        List<Long> ids = new ArrayList<>();

        for (ExpWarning expWarning : expWarningList) {
            ExpWarningTemp expWarningTemp = new ExpWarningTemp();
            // Copies matching-named properties, including the id, onto the temp entity before
            // insert.
            BeanUtils.copyProperties(expWarning, expWarningTemp);
            expWarningTempMapper.insert(expWarningTemp);
            ids.add(expWarning.getId());
        }

        // Deletion runs only after every row has been inserted, using the ids collected in the
        // loop.
        expWarningMapper.deleteBatchIds(ids);

        return ResponseResult.success();
    }

}
