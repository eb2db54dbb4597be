/*
 * Turns cached vehicle-track snapshots into traffic statistics, pushes live data over WebSocket,
 * prunes old rows and day caches, replays logged data, and sends a heartbeat, all as Spring
 * scheduled jobs gated by the configured appType. sendRealData reads the "carTrackDTO" snapshot
 * from Redis and loads each direction's day statistics through allRoadStatistics and
 * customRoadStatistics, which use Redis first and the database as a fallback. It adds every
 * vehicle to chart, k-road, hot-segment, day and custom lists, then writes them back to Redis
 * under keys made of orientation and day. deleteDataTask later clears the ID sets in yesterday's
 * copies of those keys. The two public static queues are drained here, one message per direction
 * per tick.
 */
package com.zenrifen.config;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrifen.mapper.CarKRoadMapper;
import com.zenrifen.mapper.CarTrackMapper;
import com.zenrifen.mapper.DataLogMapper;
import com.zenrifen.mapper.DataLogTempMapper;
import com.zenrifen.mapper.DotDataMapper;
import com.zenrifen.mapper.ExpWarningMapper;
import com.zenrifen.mapper.ExpWarningTempMapper;
import com.zenrifen.mapper.RoadInfoMapper;
import com.zenrifen.mapper.StrainTemperatureMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.dto.CarTrackDTO;
import com.zenrifen.modal.dto.CarTrackData;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.CarTrack;
import com.zenrifen.modal.entity.DataLog;
import com.zenrifen.modal.entity.DataLogTemp;
import com.zenrifen.modal.entity.DotData;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.ExpWarningTemp;
import com.zenrifen.modal.entity.RoadInfo;
import com.zenrifen.modal.entity.StrainTemperature;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.modal.vo.HomeData;
import com.zenrifen.service.CarTrackV2Service;
import com.zenrifen.service.CarTrackV3Service;
import com.zenrifen.service.CarTrackV4Service;
import com.zenrifen.utils.GeoUtil;
import com.zenrifen.websocket.WarningSocketHandler;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class ScheduleTask {


    @Resource
    private CarTrackV4Service carTrackV4Service;
    @Resource
    private CarTrackV3Service carTrackV3Service;
    @Resource
    private CarTrackV2Service carTrackV2Service;
    @Resource
    private DataLogMapper dataLogMapper;
    @Resource
    private ExpWarningTempMapper expWarningTempMapper;
    @Resource
    private DataLogTempMapper dataLogTempMapper;
    @Resource
    private DotDataMapper dotDataMapper;

    @Resource
    private StrainTemperatureMapper strainTemperatureMapper;
    @Resource
    private WarningSocketHandler warningSocketHandler;
    @Resource
    private RedisTemplate redisTemplate;

    @Resource
    private CarTrackMapper carTrackMapper;

    @Resource
    private CarKRoadMapper carKRoadMapper;
    @Resource
    private RoadInfoMapper roadInfoMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;

    /**
     * Gates the jobs: sendRealData runs only for 1, checkService only for 1 or 2, and testData
     * only for 99, while deleteDataTask is skipped for 99.
     */
    @Value("${custom-config.app-type}")
    private int appType;
    /**
     * Target of the JSON POST sent by checkService.
     */
    @Value("${custom-config.heartbeat-url}")
    private String heartbeatUrl;


    /**
     * Unbounded queue; processQueue clears it whenever it holds more than 20 messages and
     * otherwise sends at most one message per second.
     */
    public static final BlockingQueue<String> upCarTrackQueue = new LinkedBlockingQueue<>();

    public static final BlockingQueue<String> downCarTrackQueue = new LinkedBlockingQueue<>();


    /**
     * Runs every 3 seconds, measured from the start of the previous run.
     */
    @Scheduled(fixedRate = 3000)//3秒
    public void sendRealData() {
        if (appType != 1) {
            return;
        }
        // The snapshot is read as text and parsed with fastjson; if the key is absent, the run
        // does nothing.
        Object carTrackDTOObject = redisTemplate.opsForValue().get("carTrackDTO");

        if (carTrackDTOObject != null) {
            CarTrackDTO carTrackDTO = JSON.parseObject(carTrackDTOObject.toString(), CarTrackDTO.class);
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            // Returns before any configuration or database query when the snapshot holds no
            // frames.
            if (carTrackDTO.getList().isEmpty()) {
                return;
            }

            // Only the first row of each sorted config list is used. carWidth is the width
            // threshold: a width of at least carWidth counts as big and anything below it as
            // small, so with carWidth 2.0 a width of 2.3 is big.
            List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "orientation").orderByAsc(SystemConfig::getConfigSort));
            List<SystemConfig> carWidthConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "carWidth").orderByAsc(SystemConfig::getConfigSort));
            float carWidth = Float.parseFloat(carWidthConfigList.get(0).getConfigValue());

            // statisticsArea gives the open distance window for unique day counts.
            // hotCongestionParam's ext is the average-speed ceiling for congestion level 1.
            // hotSlowParam's value is the car count a segment must exceed to be rated, and its ext
            // is the speed ceiling for level 2.
            SystemConfig hotCongestionParam = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "hotCongestionParam"));
            SystemConfig hotSlowParam = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "hotSlowParam"));
            SystemConfig statisticsAreaParam = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "statisticsArea"));
            int roadStartDistance = Integer.parseInt(statisticsAreaParam.getConfigValue());
            int roadEndDistance = Integer.parseInt(statisticsAreaParam.getConfigValueExt());
            Integer.parseInt(hotCongestionParam.getConfigValue());
            int hotCongestionAveSpeed = Integer.parseInt(hotCongestionParam.getConfigValueExt());
            int hotSlowCarCount = Integer.parseInt(hotSlowParam.getConfigValue());
            int hotSlowSpeed = Integer.parseInt(hotSlowParam.getConfigValueExt());
            // Only frames stamped exactly with the snapshot's end time are processed, so each run
            // counts the latest frames and not the whole time span.
            List<CarTrackData> statisticsList = carTrackDTO.getList().stream().filter(data -> data.getTime().isEqual(carTrackDTO.getEndTime())).collect(Collectors.toList());

            // The day key comes from the start time, so a snapshot that crosses midnight is
            // counted on its start day.
            String dayKey = carTrackDTO.getStartTime().format(dateFormatter);

            // Loaded once per run and reused for every frame. kTagList keeps each distinct kTag in
            // first-seen order and becomes the chart's x-axis.
            List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId));
            List<String> kTagList = new ArrayList<>();
            for (CarKRoad carKRoad : carKRoadList) {
                if (!kTagList.contains(carKRoad.getKTag())) {
                    kTagList.add(carKRoad.getKTag());
                }
            }
            // Type-2 hot segments are read fresh each run; their speed lists gather the integer
            // km/h speed of every vehicle inside them.
            List<RoadInfo> hotRoadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));

            // The up and down lists for the day are both preloaded; each frame selects one pair by
            // its orientation.
            List<RoadInfo> positiveRoadInfoList = allRoadStatistics(dayKey, 1);
            List<RoadInfo> negativeRoadInfoList = allRoadStatistics(dayKey, -1);

            List<RoadInfo> positiveCustomRoadInfoList = customRoadStatistics(dayKey, 1);
            List<RoadInfo> negativeCustomRoadInfoList = customRoadStatistics(dayKey, -1);

            List<RoadInfo> roadInfoList = new ArrayList<>();
            List<RoadInfo> customRoadInfoList = new ArrayList<>();

            // When the first orientation row's value equals its ext, the chart direction follows
            // the frame's orientation; otherwise it is flipped. For example, orientation -1 with
            // unequal values gives chartOrientation 1, so the up chart is sent.
            int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
            int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());
            boolean switchValue = orientationValue == upDownValue;

            // Frames with no vehicle IDs are skipped, so their direction's chart and Redis keys
            // stay as they were.
            for (CarTrackData carTrackData : statisticsList) {
                if (carTrackData.getCarTempIdList().isEmpty()) {
                    continue; // 过滤空数据
                }
                // A fresh chart is built per frame, with one item per kTag; valueY becomes the
                // number of vehicles whose k-road carries that tag.
                List<HomeData.DataItem> dataItemList = new ArrayList<>();
                for (String kName : kTagList) {
                    HomeData.DataItem dataItem = new HomeData.DataItem();
                    dataItem.setValueX(kName);
                    dataItemList.add(dataItem);
                }
                // The frame's direction is the first entry of its orientation list. A value other
                // than 1 or -1 leaves the previously selected lists in place, which are empty
                // lists for the first frame.
                int orientation = carTrackData.getOrientationList().get(0);
                if (orientation == 1) {
                    roadInfoList = positiveRoadInfoList;
                } else if (orientation == -1) {
                    roadInfoList = negativeRoadInfoList;
                }
                if (orientation == 1) {
                    customRoadInfoList = positiveCustomRoadInfoList;
                } else if (orientation == -1) {
                    customRoadInfoList = negativeCustomRoadInfoList;
                }
                // Index i walks the parallel distance, ID, width, speed and extended-tag lists.
                // Speed is the absolute m/s value times 3.6, truncated, so -8.4 m/s becomes 30
                // km/h.
                for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                    int distance = carTrackData.getDistanceList().get(i);
                    String tempId = carTrackData.getCarTempIdList().get(i);
                    float width = carTrackData.getWidthList().get(i);
                    // m/s 转 km/h，取整
                    double speed = Double.valueOf((int) Math.abs(carTrackData.getSpeedList().get(i) * 3.6));
                    // Finds the k-road for this distance. The chart bucket with its kTag is then
                    // incremented, and every k-road with the same kName gets one more car and the
                    // speed added to its int sum.
                    CarKRoad tempCarKRoad = GeoUtil.getCarKRoadByDistance(carTrackData.getDistanceList().get(i), carKRoadList);
                    for (HomeData.DataItem dataItem : dataItemList) {
                        if (dataItem.getValueX().equals(tempCarKRoad.getKTag())) {
                            dataItem.setValueY(dataItem.getValueY() + 1);
                        }
                    }
                    for (CarKRoad carKRoad : carKRoadList) {
                        if (carKRoad.getKName().equals(tempCarKRoad.getKName())) {
                            carKRoad.setCarCount(carKRoad.getCarCount() + 1);
                            carKRoad.setSumSpeed((int) (carKRoad.getSumSpeed() + speed));
                        }
                    }
                    // Hot segments use a half-open range: a vehicle at exactly endDistance belongs
                    // to the next segment.
                    for (RoadInfo roadInfo : hotRoadInfoList) {
                        if (distance >= roadInfo.getStartDistance() && distance < roadInfo.getEndDistance()) {
                            roadInfo.getSpeedList().add((int) speed);
                        }
                    }
                    // Vehicles with extended tag 1 still count in the chart, k-roads and hot
                    // segments, but are left out of the day and custom statistics.
                    int extendedTag = carTrackData.getExtendedTagList().get(i);
                    if (extendedTag != 1) {
                        // For each day segment containing the distance, the ID goes into the
                        // realtime set and the day and realtime sums and averages are updated. For
                        // example, daySumSpeed 100 over 2 cars plus a 50 km/h car gives 150 / 3 =
                        // 50.
                        for (RoadInfo roadInfo : roadInfoList) {
                            if (distance >= roadInfo.getStartDistance() && distance < roadInfo.getEndDistance()) {
                                roadInfo.getRealTimeTempIdSet().add(tempId);
                                roadInfo.setDaySumSpeed(roadInfo.getDaySumSpeed() + Math.abs(speed));
                                roadInfo.setDaySumCarCount(roadInfo.getDaySumCarCount() + 1);
                                roadInfo.setDayAveSpeed((int) (roadInfo.getDaySumSpeed() / roadInfo.getDaySumCarCount()));
                                roadInfo.setRealTimeSumSpeed(roadInfo.getRealTimeSumSpeed() + Math.abs(speed));
                                roadInfo.setRealTimeSumCarCount(roadInfo.getRealTimeSumCarCount() + 1);
                                roadInfo.setRealTimeAveSpeed((int) (roadInfo.getRealTimeSumSpeed() / roadInfo.getRealTimeSumCarCount()));
                                LocalDateTime dateTime = carTrackData.getTime();
                                int hour = dateTime.getHour();
                                // Both bounds are exclusive here, unlike the segment range; only
                                // vehicles inside this window reach the unique day set and the
                                // hour items.
                                if (distance > roadStartDistance && distance < roadEndDistance) {
                                    roadInfo.getDayCarTempIdSet().add(carTrackData.getCarTempIdList().get(i));
                                    // 当前小时和上一小时都计入
                                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                                        // At hour 14 both items 13 and 14 are updated. At hour 0
                                        // the value hour - 1 is -1, which matches no item, so only
                                        // item 0 is updated.
                                        if (hourItem.getHour() == hour || hourItem.getHour() == hour - 1) {
                                            // A vehicle already seen in this hour has its big or
                                            // small width count raised on its existing CarItem,
                                            // found by linear search. A first sighting creates a
                                            // CarItem with a count of 1 and resets carCount to the
                                            // size of the ID set.
                                            if (hourItem.getTempIdSet().contains(tempId)) {
                                                Optional<RoadInfo.CarItem> optional = hourItem.getCarItemList().stream().filter(tempItem -> tempItem.getTempId().equals(tempId)).findFirst();
                                                if (optional.isPresent()) {
                                                    RoadInfo.CarItem found = optional.get();
                                                    if (width >= carWidth) {
                                                        found.setBigWidthCount(found.getBigWidthCount() + 1);
                                                    } else if (width < carWidth) {
                                                        found.setSmallWidthCount(found.getSmallWidthCount() + 1);
                                                    }
                                                }
                                            } else {
                                                RoadInfo.CarItem carItem = new RoadInfo.CarItem();
                                                carItem.setTempId(tempId);
                                                if (width >= carWidth) {
                                                    carItem.setBigWidthCount(1);
                                                } else if (width < carWidth) {
                                                    carItem.setSmallWidthCount(1);
                                                }
                                                hourItem.getTempIdSet().add(tempId);
                                                hourItem.setCarCount(hourItem.getTempIdSet().size());
                                                hourItem.getCarItemList().add(carItem);
                                            }
                                        }
                                    }
                                }
                                // Updated for every matching segment, so it still holds the set
                                // size when the vehicle lies outside the statistics window.
                                roadInfo.setDaySumCarCountUnique(roadInfo.getDayCarTempIdSet().size());
                            }
                        }
                        // Custom segments use no statistics window, no realtime set and no
                        // previous-hour item, so only the current hour's item is touched.
                        for (RoadInfo roadInfo : customRoadInfoList) {
                            if (distance >= roadInfo.getStartDistance() && distance < roadInfo.getEndDistance()) {
                                roadInfo.setDaySumSpeed(roadInfo.getDaySumSpeed() + Math.abs(speed));
                                roadInfo.setDaySumCarCount(roadInfo.getDaySumCarCount() + 1);
                                roadInfo.setDayAveSpeed((int) (roadInfo.getDaySumSpeed() / roadInfo.getDaySumCarCount()));
                                roadInfo.getDayCarTempIdSet().add(tempId);
                                roadInfo.setDaySumCarCountUnique(roadInfo.getDayCarTempIdSet().size());
                                LocalDateTime dateTime = carTrackData.getTime();
                                int hour = dateTime.getHour();
                                for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                                    if (hourItem.getHour() == hour) {
                                        if (hourItem.getTempIdSet().contains(tempId)) {
                                            Optional<RoadInfo.CarItem> optional = hourItem.getCarItemList().stream().filter(tempItem -> tempItem.getTempId().equals(tempId)).findFirst();
                                            if (optional.isPresent()) {
                                                RoadInfo.CarItem found = optional.get();
                                                if (width >= carWidth) {
                                                    found.setBigWidthCount(found.getBigWidthCount() + 1);
                                                } else if (width < carWidth) {
                                                    found.setSmallWidthCount(found.getSmallWidthCount() + 1);
                                                }
                                            }
                                        } else {
                                            RoadInfo.CarItem carItem = new RoadInfo.CarItem();
                                            carItem.setTempId(tempId);
                                            if (width >= carWidth) {
                                                carItem.setBigWidthCount(1);
                                            } else if (width < carWidth) {
                                                carItem.setSmallWidthCount(1);
                                            }
                                            hourItem.getTempIdSet().add(tempId);
                                            hourItem.setCarCount(hourItem.getTempIdSet().size());
                                            hourItem.getCarItemList().add(carItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //按车宽统计当前小时的大小车数量
                for (RoadInfo roadInfo : customRoadInfoList) {
                    // Realtime sums are zeroed after each frame, so a segment's realtime values
                    // cover a single frame. realTimeCarCount is taken from the distinct-ID set
                    // before that set is cleared.
                    roadInfo.setRealTimeSumSpeed(0d);
                    roadInfo.setRealTimeSumCarCount(0);
                    roadInfo.setRealTimeCarCount(roadInfo.getRealTimeTempIdSet().size());
                    roadInfo.getRealTimeTempIdSet().clear();
                    LocalDateTime dateTime = carTrackData.getTime();
                    int hour = dateTime.getHour();
                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                        // Every car in the current hour is reclassified from scratch: small when
                        // smallWidthCount >= bigWidthCount, ties included, otherwise big. For
                        // example, 3 small and 2 big sightings count as one small car.
                        if (hourItem.getHour() == hour) {
                            hourItem.setSmallCarCount(0);
                            hourItem.setBigCarCount(0);
                            hourItem.getCarItemList().forEach(carItem -> {
                                if (carItem.getSmallWidthCount() >= carItem.getBigWidthCount()) {
                                    hourItem.setSmallCarCount(hourItem.getSmallCarCount() + 1);
                                } else {
                                    hourItem.setBigCarCount(hourItem.getBigCarCount() + 1);
                                }
                            });
                        }
                    }
                }
                //按车宽统计当前小时的大小车数量
                for (RoadInfo roadInfo : roadInfoList) {
                    roadInfo.setRealTimeSumSpeed(0d);
                    roadInfo.setRealTimeSumCarCount(0);
                    roadInfo.setRealTimeCarCount(roadInfo.getRealTimeTempIdSet().size());
                    roadInfo.getRealTimeTempIdSet().clear();
                    LocalDateTime dateTime = carTrackData.getTime();
                    int hour = dateTime.getHour();
                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                        // For day segments the previous hour's CarItems were updated above, but
                        // only the current hour's big and small totals are recomputed here.
                        if (hourItem.getHour() == hour) {
                            hourItem.setSmallCarCount(0);
                            hourItem.setBigCarCount(0);
                            hourItem.getCarItemList().forEach(carItem -> {
                                if (carItem.getSmallWidthCount() >= carItem.getBigWidthCount()) {
                                    hourItem.setSmallCarCount(hourItem.getSmallCarCount() + 1);
                                } else {
                                    hourItem.setBigCarCount(hourItem.getBigCarCount() + 1);
                                }
                            });
                        }
                    }
                }
                // Average speed is sumSpeed / carCount in integer division. With a count threshold
                // of 5, a congestion ceiling of 20 and a slow ceiling of 40, 8 cars averaging 30
                // get level 2 and 3 cars averaging 10 get level 3. Segments with zero cars keep
                // the level they were loaded with.
                for (CarKRoad carKRoad : carKRoadList) {
                    if (carKRoad.getCarCount() != 0) {
                        carKRoad.setAveSpeed(carKRoad.getSumSpeed() / carKRoad.getCarCount());
                        if (carKRoad.getCarCount() > hotSlowCarCount) {
                            if (carKRoad.getAveSpeed() <= hotCongestionAveSpeed) {
                                carKRoad.setCongestionLevel(1);
                            } else if (carKRoad.getAveSpeed() > hotCongestionAveSpeed && carKRoad.getAveSpeed() <= hotSlowSpeed) {
                                carKRoad.setCongestionLevel(2);
                            } else {
                                carKRoad.setCongestionLevel(3);
                            }
                        } else {
                            carKRoad.setCongestionLevel(3);
                        }
                    }
                }

                // Keys are prefixed with the frame's orientation, so the up and down results are
                // stored separately and each frame overwrites its own direction.
                redisTemplate.opsForValue().set(orientation + "-realTimeCarCountHotLine", JSON.toJSON(carKRoadList));
                redisTemplate.opsForValue().set(orientation+"-hotRoadInfoList", JSON.toJSON(hotRoadInfoList));
                redisTemplate.opsForValue().set(orientation + "-realTimeCarCountChart", JSON.toJSON(dataItemList));
                // Any send failure is rethrown unchecked, which ends this run. The remaining
                // frames and the two day-list writes below are then skipped.
                try {
                    int chartOrientation = switchValue ? orientation : -orientation;
                    if (chartOrientation == 1) {
                        warningSocketHandler.sendUpCarCountChart(JSON.toJSONString(dataItemList));
                    } else {
                        warningSocketHandler.sendDownCarCountChart(JSON.toJSONString(dataItemList));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // These are the same keys that allRoadStatistics and customRoadStatistics read,
                // which is how day totals and hour items build up from run to run.
                redisTemplate.opsForValue().set(orientation+"-roadInfoList-" + dayKey, JSON.toJSON(roadInfoList));
                redisTemplate.opsForValue().set(orientation+"-customRoadInfoList-" + dayKey, JSON.toJSON(customRoadInfoList));
            }
        }

    }

    /**
     * 日轨迹信息统计列表
     */
    private List<RoadInfo> allRoadStatistics(String dayKey, int orientation) {
        // A cached list is parsed with hutool. Without one, the type-1 segments are loaded and
        // given 24 hour items, 0 to 23, so the hour lookups in sendRealData find a match.
        Object roadInfoListObject = redisTemplate.opsForValue().get(orientation+"-roadInfoList-" + dayKey);

        List<RoadInfo> roadInfoList;
        if (roadInfoListObject == null) {
            roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 1).orderByAsc(RoadInfo::getRoadSort));
            for (RoadInfo roadInfo : roadInfoList) {
                for (int i = 0; i < 24; i++) {
                    RoadInfo.HourItem hourItem = new RoadInfo.HourItem();
                    hourItem.setHour(i);
                    roadInfo.getHourItemList().add(hourItem);
                }
            }
        } else {
            roadInfoList = JSONUtil.toList(roadInfoListObject.toString(), RoadInfo.class);
        }
        // The realtime fields are reset whichever source was used, so the cached values from the
        // previous run do not leak into this one.
        for (RoadInfo roadInfo : roadInfoList) {
            roadInfo.setRealTimeSumSpeed(0d);
            roadInfo.setRealTimeSumCarCount(0);
            roadInfo.setRealTimeAveSpeed(0);
            roadInfo.getRealTimeTempIdSet().clear();
        }
        return roadInfoList;
    }

    /**
     * 自定义闭合轨迹信息统计列表
     */
    private List<RoadInfo> customRoadStatistics(String dayKey, int orientation) {
        // Type-3 segments, parsed with fastjson when cached. The realtime fields are not reset
        // here; sendRealData zeroes them after each frame.
        Object customRoadInfoListObject = redisTemplate.opsForValue().get(orientation+"-customRoadInfoList-" + dayKey);
        List<RoadInfo> customRoadInfoList;
        if (customRoadInfoListObject == null) {
            customRoadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 3).orderByAsc(RoadInfo::getRoadSort));
            for (RoadInfo roadInfo : customRoadInfoList) {
                for (int i = 0; i < 24; i++) {
                    RoadInfo.HourItem hourItem = new RoadInfo.HourItem();
                    hourItem.setHour(i);
                    roadInfo.getHourItemList().add(hourItem);
                }
            }
        } else {
            customRoadInfoList = JSON.parseArray(customRoadInfoListObject.toString(), RoadInfo.class);
        }
        return customRoadInfoList;
    }


    @Scheduled(fixedRate = 1000)
    public void processQueue() throws Exception {
        // A backlog of more than 20 is dropped entirely before sending. With 21 queued, nothing is
        // sent this tick; with 20 queued, one is sent.
        if (upCarTrackQueue.size() > 20) {
            upCarTrackQueue.clear();
        }
        if (downCarTrackQueue.size() > 20) {
            downCarTrackQueue.clear();
        }
        if (!upCarTrackQueue.isEmpty()) {
            // poll can still return null if another thread emptied the queue after the isEmpty
            // check, hence the null test.
            String msg = upCarTrackQueue.poll();
            if (msg != null) {
                warningSocketHandler.sendUpCarTrack(msg);
            }
        }
        if (!downCarTrackQueue.isEmpty()) {
            String msg = downCarTrackQueue.poll();
            if (msg != null) {
                warningSocketHandler.sendDownCarTrack(msg);
            }
        }
    }

    @Autowired
    private ExpWarningMapper expWarningMapper;

    /**
     * Runs daily at 01:00. Rows created yesterday, from midnight through the last nanosecond of
     * the day, are copied field by field into the temp table and then deleted by ID.
     */
    @Scheduled(cron = "0 0 1 * * ?")  // 秒 分 时 日 月 星期
    private void addExpWarning() {
        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();
        // 获取当前时间的前一天的开始时间
        LocalDateTime startOfYesterday = now.minusDays(1).with(LocalTime.MIN);
        // 获取当前时间的前一天的结束时间
        LocalDateTime endOfYesterday = now.minusDays(1).with(LocalTime.MAX);
        List<ExpWarning> expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery().ge(ExpWarning::getCreateTime, startOfYesterday).le(ExpWarning::getCreateTime, endOfYesterday));
        List<Long> ids = new ArrayList<>();
        for (ExpWarning expWarning : expWarningList) {
            ExpWarningTemp expWarningTemp = new ExpWarningTemp();
            BeanUtils.copyProperties(expWarning, expWarningTemp);
            expWarningTempMapper.insert(expWarningTemp);
            ids.add(expWarning.getId());
        }
        expWarningMapper.deleteBatchIds(ids);
    }

    /**
     * Runs at the top of each hour. Retention is 2 days for DataLog, 3 days for CarTrack and
     * DotData, and 12 hours for StrainTemperature.
     */
    @Scheduled(cron = "0 0 0/1 * * ?")
    private void deleteDataTask() {
        if (appType == 99) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        dataLogMapper.delete(Wrappers.<DataLog>lambdaQuery().le(DataLog::getLogTime, now.minusDays(2)));
        carTrackMapper.delete(Wrappers.<CarTrack>lambdaQuery().le(CarTrack::getCurrentTime, now.minusDays(3)));
        dotDataMapper.delete(Wrappers.<DotData>lambdaQuery().le(DotData::getCreateTime, now.minusDays(3)));
        strainTemperatureMapper.delete(Wrappers.<StrainTemperature>lambdaQuery().le(StrainTemperature::getCreateTime, now.minusHours(12)));
        //计算24小时车流量统计缓存清空处理
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Yesterday's day lists for both directions keep their counters, but their hour ID sets,
        // CarItems and unique-day sets are emptied. Clearing again each hour leaves the same
        // result.
        int[] orientationArray = {-1, 1};
        LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
        for (int orientation : orientationArray) {
            Object roadInfoListObject = redisTemplate.opsForValue().get(orientation +"-roadInfoList-" + yesterday.format(dateFormatter));
            if (roadInfoListObject != null) {
                List<RoadInfo> roadInfoList = JSONUtil.toList(roadInfoListObject.toString(), RoadInfo.class);
                for (RoadInfo roadInfo : roadInfoList) {
                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                        hourItem.getTempIdSet().clear();
                        hourItem.getCarItemList().clear();
                    }
                    roadInfo.getDayCarTempIdSet().clear();
                }
                redisTemplate.opsForValue().set(orientation+"-roadInfoList-" + yesterday.format(dateFormatter), JSONUtil.toJsonStr(roadInfoList));
            }
        }
        for (int orientation : orientationArray) {
            Object roadInfoListObject = redisTemplate.opsForValue().get(orientation+"-customRoadInfoList-" + yesterday.format(dateFormatter));
            if (roadInfoListObject != null) {
                List<RoadInfo> roadInfoList = JSONUtil.toList(roadInfoListObject.toString(), RoadInfo.class);
                for (RoadInfo roadInfo : roadInfoList) {
                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                        hourItem.getTempIdSet().clear();
                        hourItem.getCarItemList().clear();
                    }
                    roadInfo.getDayCarTempIdSet().clear();
                }
                redisTemplate.opsForValue().set(orientation+"-customRoadInfoList-" + yesterday.format(dateFormatter), JSONUtil.toJsonStr(roadInfoList));
            }
        }
        //删除前天的路段缓存
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().in(RoadInfo::getType, Arrays.asList(2, 3)).orderByAsc(RoadInfo::getRoadSort));
        String dayKey = LocalDateTime.now().minusDays(2).format(dateFormatter);
        for (RoadInfo roadInfo : roadInfoList) {
            redisTemplate.delete(roadInfo.getId() + "tempId" + dayKey);
            redisTemplate.delete(roadInfo.getId() + "speed" + dayKey);
            redisTemplate.delete(roadInfo.getId() + "count" + dayKey);
        }

        // Same clearing for the "<date>-roadInfoList" key, parsed with fastjson and written back
        // with hutool.
        Object newRoadInfoListObject = redisTemplate.opsForValue().get(yesterday.format(dateFormatter) + "-roadInfoList");
        if (newRoadInfoListObject != null) {
            List<RoadInfo> newRoadInfoList = JSON.parseArray(newRoadInfoListObject.toString(), RoadInfo.class);
            newRoadInfoList.forEach(roadInfo -> {
                roadInfo.getDayCarTempIdSet().clear();
                for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                    hourItem.getTempIdSet().clear();
                    hourItem.getCarItemList().clear();
                }
            });
            redisTemplate.opsForValue().set(yesterday.format(dateFormatter) + "-roadInfoList", JSONUtil.toJsonStr(newRoadInfoList));
        }
    }

    /**
     * 清理三十分钟前的临时数据
     */
    @Scheduled(cron = "0 1/10 * * * ?")  // 每十分钟执行一次
    private void deleteTempDataTask() {
        LocalDateTime now = LocalDateTime.now();
        dataLogTempMapper.delete(Wrappers.<DataLogTemp>lambdaQuery().le(DataLogTemp::getLogTime, now.minusMinutes(30)));
    }


    /**
     * Replay mode, only for appType 99. Each second it reads the DataLog row logged in a fixed day
     * and hour written in the code, at the current minute and second, so one recorded hour plays
     * back continuously.
     */
    @Scheduled(fixedRate = 1000)
    public void testData() {
        if(appType !=99){
            return;
        }

        LocalDateTime currentDateTime = LocalDateTime.now();
        LocalDateTime start = currentDateTime.withDayOfMonth(15).withMonth(11).withYear(2025).withHour(10);
        LocalDateTime end = start.plusSeconds(1);

        List<DataLog> dataLogList = dataLogMapper.selectList(Wrappers.<DataLog>lambdaQuery().ge(DataLog::getLogTime, start).le(DataLog::getLogTime, end));
        if (dataLogList == null || dataLogList.isEmpty()) {
            return;
        }
        // Only the first row in the one-second window is used. Its snapshot is parsed with hutool.
        CarTrackDTO carTrackDTO = JSONUtil.toBean(dataLogList.get(0).getValueStr(), CarTrackDTO.class);

        int hour = LocalDateTime.now().getHour();
        int dayOfMonth = LocalDateTime.now().getDayOfMonth();
        int month = LocalDateTime.now().getMonth().getValue();
        int year = LocalDateTime.now().getYear();
        // The start, end and frame times are moved to today's date and the current hour. Their
        // minute and second are kept, so the replayed frames look live to the statistics jobs.
        LocalDateTime startTime = carTrackDTO.getStartTime().withHour(hour).withYear(year).withMonth(month).withDayOfMonth(dayOfMonth);
        LocalDateTime endTime = carTrackDTO.getEndTime().withHour(hour).withYear(year).withMonth(month).withDayOfMonth(dayOfMonth);

        carTrackDTO.setStartTime(startTime);
        carTrackDTO.setEndTime(endTime);
        for (CarTrackData carTrackData : carTrackDTO.getList()) {
            LocalDateTime time = carTrackData.getTime().withHour(hour).withYear(year).withMonth(month).withDayOfMonth(dayOfMonth);
            carTrackData.setTime(time);
        }


        // The shifted snapshot is stored as a temp log, stamped with its end time, before being
        // handed to the V4 service for processing.
        DataLogTemp dataLogTemp = new DataLogTemp();
        dataLogTemp.setLogTime(carTrackDTO.getEndTime());
        dataLogTemp.setCreateTime(LocalDateTime.now());
        String dataStr = JSON.toJSONString(carTrackDTO);

        dataLogTemp.setValueStr(dataStr);
        dataLogTempMapper.insert(dataLogTemp);


        carTrackV4Service.processData(carTrackDTO);
    }

    /**
     * Shared HTTP client; each heartbeat gives up after 3 seconds at connect, read or write.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build();

    /**
     * Every minute, for appType 1 or 2, a heartbeat is sent only while the Redis "alive" flag is
     * 1. The flag is then set to 0 after any outcome, whether success, an error status or an
     * exception, so there is one POST per time the flag is set.
     */
    @Scheduled(fixedRate = 60000)
    public void checkService() {
        if (appType == 1 || appType == 2) {
            Object aliveObject = redisTemplate.opsForValue().get("alive");
            if (aliveObject == null) {
                return;
            }
            // A non-numeric flag value makes Integer.valueOf throw, which ends this run.
            int alive = Integer.valueOf(aliveObject.toString());
            if (alive == 1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.set("appType", appType);
                RequestBody body = RequestBody.create(jsonObject.toString(), MediaType.get("application/json;charset=utf-8"));
                Request request = new Request.Builder()
                        .url(heartbeatUrl)
                        .post(body)
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        System.out.println("发送心跳失败1");
                    }
                    redisTemplate.opsForValue().set("alive", 0);
                } catch (Exception e) {
                    System.out.println("发送心跳失败2");
                    redisTemplate.opsForValue().set("alive", 0);
                }
            }
        }

    }


}
