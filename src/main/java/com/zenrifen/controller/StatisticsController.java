/*
 * Serves traffic and warning statistics under the statistics path, and runs two scheduled
 * aggregators that read a shared Redis snapshot stored under the key carTrackDTO. Every three
 * seconds statisticsData folds that snapshot's vehicles into per-road day, real-time and hourly
 * figures and into per-K-segment counts. It stores them under day-keyed Redis entries, which
 * roadData, carCountChart and mapData read back. statisticsHGData adds running per-road sets and
 * sums directly into Redis, and hgRoadData combines those totals with one minute of logged
 * snapshots. The first orientation config row decides whether track orientations pass through or
 * are negated, and the warning endpoints read the live table for today and the temp table for
 * other days.
 */
package com.zenrifen.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrifen.mapper.CarKRoadMapper;
import com.zenrifen.mapper.DataLogTempMapper;
import com.zenrifen.mapper.ExpTypeMapper;
import com.zenrifen.mapper.ExpWarningMapper;
import com.zenrifen.mapper.ExpWarningTempMapper;
import com.zenrifen.mapper.RoadInfoMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.dto.CarTrackDTO;
import com.zenrifen.modal.dto.CarTrackData;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.DataLogTemp;
import com.zenrifen.modal.entity.ExpType;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.ExpWarningTemp;
import com.zenrifen.modal.entity.RoadInfo;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.modal.vo.ChartItemVO;
import com.zenrifen.modal.vo.ExpTypeVO;
import com.zenrifen.modal.vo.ExpWarningVO;
import com.zenrifen.modal.vo.HGRoadStatisticsDataVO;
import com.zenrifen.modal.vo.MapDataVO;
import com.zenrifen.modal.vo.RoadStatisticsDataVO;
import com.zenrifen.modal.vo.WarningHotVO;
import com.zenrifen.utils.GeoUtil;
import com.zenrifen.utils.ResponseResult;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("statistics")
public class StatisticsController {
    /**
     * Raw-typed template shared by every method here; values come back as Object and are turned
     * into text with toString or String.valueOf before any JSON parsing or number conversion.
     */
    @Resource
    private RedisTemplate redisTemplate;
    @Resource
    private SystemConfigMapper systemConfigMapper;
    @Resource
    private CarKRoadMapper carKRoadMapper;
    @Resource
    private RoadInfoMapper roadInfoMapper;
    @Resource
    private ExpWarningMapper expWarningMapper;
    @Resource
    private ExpWarningTempMapper expWarningTempMapper;
    @Resource
    private ExpTypeMapper expTypeMapper;
    @Resource
    private DataLogTempMapper dataLogTempMapper;

    /**
     * Selects which schedulers do work: statisticsData runs for 2 or 3 and statisticsHGData only
     * for 3, while the request endpoints ignore it.
     */
    @Value("${custom-config.app-type}")
    private int appType;

    // 统计
    @Scheduled(fixedRate = 3000)
    public void statisticsData() {
        // Any other app type makes the tick a no-op, as does a missing snapshot; in that case
        // nothing else is read or written.
        if (!((appType == 2) || (appType == 3))) {
            return;
        }
        Object carTrackDTOObject = redisTemplate.opsForValue().get("carTrackDTO");
        if (carTrackDTOObject == null) {
            return;
        }

        // 判断车流路段方向
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation"));
        // Only the first orientation row is used, so the table needs at least one such row,
        // because get(0) on an empty result throws. When its value equals its extension value,
        // orientations pass through unchanged; otherwise they are negated, so track orientation 1
        // becomes road orientation -1.
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());
        boolean switchValue;
        if (orientationValue == upDownValue) {
            // 推送上行方向
            switchValue = true;
        } else {
            // 推送下行方向
            switchValue = false;
        }

        CarTrackDTO carTrackDTO = JSON.parseObject(carTrackDTOObject.toString(), CarTrackDTO.class);
        if (carTrackDTO.getList().isEmpty()) {
            return;
        }
        // 日统计key
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The day bucket comes from the snapshot's start time, so a snapshot that starts before
        // midnight and ends after it is counted under the earlier day. Only entries timed exactly
        // at the snapshot end time are counted below, and the other frames in the list are
        // ignored.
        String dayKey = carTrackDTO.getStartTime().format(dateFormatter);
        // 单次数据只处理结束时间计数的车速ArrayList
        List<CarTrackData> statisticsList = carTrackDTO.getList().stream()
                .filter(data -> data.getTime().isEqual(carTrackDTO.getEndTime()))
                .collect(Collectors.toList());
        // 查询大小车分界值参数
        List<SystemConfig> carWidthConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "carWidth")
                .orderByAsc(SystemConfig::getConfigSort));
        // The carWidth row with the lowest sort value is the threshold: a width at or above it
        // counts as a big-vehicle frame, and a width below it counts as small.
        float carWidthParam = Float.parseFloat(carWidthConfigList.get(0).getConfigValue());

        // 总路段排序列表
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery()
                .eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));

        // The day's road list is kept in Redis and read back each tick, so day and hourly totals
        // keep growing. Only when the day key is absent, as on the first tick of a day, are the
        // type 1 rows loaded fresh with empty hour slots.
        Object roadInfoListObject = redisTemplate.opsForValue().get(dayKey + "-roadInfoList");
        List<RoadInfo> roadInfoList;
        if (roadInfoListObject == null) {
            // 从数据库中获取道路信息并初始化
            roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery()
                    .eq(RoadInfo::getType, 1)
                    .orderByAsc(RoadInfo::getRoadSort));
            // 初始化每小时数据数组
            for (RoadInfo roadInfo : roadInfoList) {
                // Slots 0 to 23 are later matched against LocalDateTime.getHour, so each hour of
                // the day has exactly one slot to update.
                for (int i = 0; i < 24; i++) {
                    if (roadInfo.getType() == 1) {
                        RoadInfo.HourItem hourItem = new RoadInfo.HourItem();
                        hourItem.setHour(i);
                        roadInfo.getHourItemList().add(hourItem);
                    }
                }
            }
        } else {
            // Restores the list written by earlier ticks, so accumulation resumes from the last
            // stored state instead of starting over.
            roadInfoList = JSONUtil.toList(roadInfoListObject.toString(), RoadInfo.class);
        }

        // 初始化实时状态
        for (RoadInfo roadInfo : roadInfoList) {
            // The real-time average is zeroed for every road each tick, so a road that no vehicle
            // matches in this snapshot reports 0 rather than the previous value.
            roadInfo.setRealTimeAveSpeed(0);
        }

        // 遍历车速列表
        for (CarTrackData carTrackData : statisticsList) {
            // Entries with no vehicle ids are skipped before the orientation list is read.
            if (carTrackData.getCarTempIdList().isEmpty()) {
                continue; // 过滤空数据
            }
            // One orientation applies per entry: the first list element is used for all vehicles
            // in it and adjusted by the config, so only roads of the resulting direction can match
            // below.
            int orientation = carTrackData.getOrientationList().get(0);
            int realOrientation;
            if (switchValue) {
                realOrientation = orientation;
            } else {
                realOrientation = -orientation;
            }
            for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                int extendedTag = carTrackData.getExtendedTagList().get(i); // 1：冒头车
                if (extendedTag == 1) {
                    continue; // 1：冒头车
                }
                // Distance is compared with each road's start and end positions in the same units
                // as the road rows' distances.
                int distance = carTrackData.getDistanceList().get(i);
                // 是否在路段内
                String tempId = carTrackData.getCarTempIdList().get(i);
                // 统计速度，平均速度为距离速度平均值（分母全部相同）
                double speed = Math.abs(carTrackData.getSpeedList().get(i) * 3.6f);
                // Width here comes from the amp list, while hgRoadData takes it from the width
                // list; both compare against the same carWidth threshold.
                float width = carTrackData.getAmpList().get(i);
                // The range is half-open: with start 0 and end 500, distance 500 belongs to the
                // next road. A road matches only when its orientation also equals the adjusted
                // entry orientation, and every matching road counts the vehicle.
                for (RoadInfo roadInfo : roadInfoList) {
                    // 方向条件
                    if (distance >= roadInfo.getStartDistance()
                            && distance < roadInfo.getEndDistance()
                            && roadInfo.getOrientation() == realOrientation) {
                        // Collects distinct ids for the current entry; at the reset after the
                        // entry its size becomes realTimeCarCount, and the set is then emptied.
                        roadInfo.getRealTimeTempIdSet().add(tempId);
                        // 日数据
                        roadInfo.setDaySumSpeed(roadInfo.getDaySumSpeed() + Math.abs(speed));
                        roadInfo.setDaySumCarCount(roadInfo.getDaySumCarCount() + 1);
                        // The day average is the running speed sum over every counted frame,
                        // truncated to int, so a sum of 250.0 over 3 frames gives 83. Every frame
                        // counts, so a vehicle seen in many snapshots weighs more.
                        roadInfo.setDayAveSpeed((int) (roadInfo.getDaySumSpeed() / roadInfo.getDaySumCarCount()));
                        // 实时数据
                        roadInfo.setRealTimeSumSpeed(roadInfo.getRealTimeSumSpeed() + Math.abs(speed));
                        roadInfo.setRealTimeSumCarCount(roadInfo.getRealTimeSumCarCount() + 1);
                        // Same formula over the current entry's frames; it survives the reset of
                        // the sums, so it remains the value read until the next matching frame or
                        // the next tick.
                        roadInfo.setRealTimeAveSpeed((int) (roadInfo.getRealTimeSumSpeed() / roadInfo.getRealTimeSumCarCount()));
                        // 每小时数据
                        int hour = carTrackData.getTime().getHour();
                        // 日车流量通行车辆数（去除重复车流）
                        roadInfo.getDayCarTempIdSet().add(carTrackData.getCarTempIdList().get(i));
                        // Hour slots are scanned linearly, and only the slot for the entry's hour
                        // is touched.
                        for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                            if (hourItem.getHour() == hour) {
                                // The slot's id set decides whether this vehicle already has a
                                // CarItem for the hour. If the id is in the set but no item
                                // matches it, nothing is added for this frame.
                                if (hourItem.getTempIdSet().contains(tempId)) {
                                    // 查找对应tempId在list中的引用，对其数据累增
                                    Optional<RoadInfo.CarItem> optional = hourItem.getCarItemList().stream()
                                            .filter(tempItem -> tempItem.getTempId().equals(tempId))
                                            .findFirst();
                                    if (optional.isPresent()) {
                                        RoadInfo.CarItem found = optional.get();
                                        // Tallies frames per vehicle, and the vehicle's final
                                        // class is decided later by majority. A NaN width passes
                                        // neither test and adds nothing.
                                        if (width >= carWidthParam) { // 大车
                                            found.setBigWidthCount(found.getBigWidthCount() + 1);
                                        } else if (width < carWidthParam) { // 小车
                                            found.setSmallWidthCount(found.getSmallWidthCount() + 1);
                                        }
                                    }
                                } else {
                                    // 满足条件且tempId未存在，新建并加入到list
                                    RoadInfo.CarItem carItem = new RoadInfo.CarItem();
                                    carItem.setTempId(tempId);
                                    if (width >= carWidthParam) { // 大车
                                        carItem.setBigWidthCount(1);
                                    } else if (width < carWidthParam) { // 小车
                                        carItem.setSmallWidthCount(1);
                                    }
                                    // 初始化或数据累增
                                    hourItem.getTempIdSet().add(tempId);
                                    // carCount is the number of distinct vehicles in that hour,
                                    // not frames; one vehicle seen in 40 snapshots still adds 1.
                                    hourItem.setCarCount(hourItem.getTempIdSet().size());
                                    hourItem.getCarItemList().add(carItem);
                                }
                            }
                        }
                        // The unique day count is the size of the day id set, refreshed after each
                        // matching frame; an id that comes back later in the day adds nothing
                        // while the stored set holds it.
                        roadInfo.setDaySumCarCountUnique(roadInfo.getDayCarTempIdSet().size());
                    }
                }
                // K路段普速
                CarKRoad tempCarKRoad = GeoUtil.getCarKRoadByDistance(carTrackData.getDistanceList().get(i), carKRoadList);
                for (CarKRoad carKRoad : carKRoadList) {
                    // 方向条件
                    if (carKRoad.getKName().equals(tempCarKRoad.getKName()) && carKRoad.getOrientation() == tempCarKRoad.getOrientation()) {
                        carKRoad.setCarCount(carKRoad.getCarCount() + 1);
                        // The int cast drops the fraction at each add, so 40 plus 36.7 is stored
                        // as 76; getMapData later divides this sum by carCount.
                        carKRoad.setSumSpeed((int) (carKRoad.getSumSpeed() + speed));
                    }
                }
            }

            // 清空实时区间累加速度，车辆数
            for (RoadInfo roadInfo : roadInfoList) {
                // The reset applies only to roads in this entry's direction. Roads of the other
                // direction keep their sums and id sets until an entry of their direction arrives.
                if (roadInfo.getOrientation() == realOrientation) {
                    roadInfo.setRealTimeSumSpeed(0);
                    roadInfo.setRealTimeSumCarCount(0);
                    roadInfo.setRealTimeCarCount(roadInfo.getRealTimeTempIdSet().size());
                    roadInfo.getRealTimeTempIdSet().clear();
                    LocalDateTime dateTime = carTrackData.getTime();
                    int hour = dateTime.getHour();
                    // The hour's small and big totals are rebuilt from zero each time by a
                    // majority vote over each vehicle's frames. A vehicle with 3 small and 3 big
                    // frames counts as small, because ties go to small.
                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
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
            }

            // Both keys are rewritten after every entry rather than once per tick. The road list
            // is read back on the next tick, but the map data is not: segments are reloaded from
            // the table each tick, so it holds only this tick's counts added onto the row values.
            redisTemplate.opsForValue().set(dayKey + "-roadInfoList", JSON.toJSON(roadInfoList));
            redisTemplate.opsForValue().set(dayKey + "-mapData", JSON.toJSON(carKRoadList));
        }
    }

    // 统计
    @Scheduled(fixedRate = 3000)
    public void statisticsHGData() {
        // HG aggregation runs only for app type 3 and keeps its running totals in Redis. The road
        // rows are loaded fresh each tick and discarded afterwards.
        if (appType != 3) {
            return;
        }
        Object carTrackDTOObject = redisTemplate.opsForValue().get("carTrackDTO");
        if (carTrackDTOObject == null) {
            return;
        }
        CarTrackDTO carTrackDTO = JSON.parseObject(carTrackDTOObject.toString(), CarTrackDTO.class);
        if (carTrackDTO.getList().isEmpty()) {
            return;
        }

        // 判断车流路段方向
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation"));
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());
        boolean switchValue;
        if (orientationValue == upDownValue) {
            // 推送上行方向
            switchValue = true;
        } else {
            // 推送下行方向
            switchValue = false;
        }

        // 日统计key
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Uses the same day bucket and end-time filter as statisticsData, so both schedulers count
        // the same frames of a snapshot.
        String dayKey = carTrackDTO.getStartTime().format(dateFormatter);
        // 单次数据只处理结束时间计数的车速ArrayList
        List<CarTrackData> statisticsList = carTrackDTO.getList().stream()
                .filter(data -> data.getTime().isEqual(carTrackDTO.getEndTime()))
                .collect(Collectors.toList());

        // 路段排序列表
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery()
                .in(RoadInfo::getType, Arrays.asList(2, 3))
                .orderByAsc(RoadInfo::getRoadSort));

        // 遍历路段
        for (RoadInfo roadInfo : roadInfoList) {
            // 遍历车速列表
            for (CarTrackData carTrackData : statisticsList) {
                // Track entries are scanned again for each road, so the work grows with the number
                // of roads times the number of vehicle frames.
                if (carTrackData.getCarTempIdList().isEmpty()) {
                    continue; // 过滤空数据
                }
                int orientation = carTrackData.getOrientationList().get(0);
                int realOrientation;
                if (switchValue) {
                    realOrientation = orientation;
                } else {
                    realOrientation = -orientation;
                }
                for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                    int extendedTag = carTrackData.getExtendedTagList().get(i); // 1：冒头车
                    if (extendedTag == 1) {
                        continue; // 1：冒头车
                    }
                    // The same half-open distance test and direction test as in statisticsData
                    // decide whether the frame belongs to this road.
                    int distance = carTrackData.getDistanceList().get(i);
                    // 统计速度，平均速度为距离速度平均值（分母全部相同）
                    double speed = Math.abs(carTrackData.getSpeedList().get(i) * 3.6f);
                    // 是否在路段内
                    if (distance >= roadInfo.getStartDistance()
                            && distance < roadInfo.getEndDistance()
                            && roadInfo.getOrientation() == realOrientation) {
                        // 日数据
                        roadInfo.getDayCarTempIdSet().add(carTrackData.getCarTempIdList().get(i)); // 加入set
                        // 累加数据保存缓存集合和数据
                        redisTemplate.opsForSet().add(roadInfo.getId() + "tempId" + dayKey, carTrackData.getCarTempIdList().get(i));
                        // The in-memory day set on the road row is dropped when the tick ends, and
                        // only the Redis writes persist. The set gives distinct vehicles, the
                        // float increment adds the scaled speed and the counter counts frames.
                        // Keys join the road id, a tag and the day, so road 207 uses 207tempId,
                        // 207speed and 207count followed by the day string, and hgRoadData reads
                        // the same keys.
                        redisTemplate.opsForValue().increment(roadInfo.getId() + "speed" + dayKey, speed);
                        redisTemplate.opsForValue().increment(roadInfo.getId() + "count" + dayKey, 1L);
                    }
                }
            }

        }

    }

    // 查询HG路段统计数据
    @RequestMapping("/hgRoadData")
    public ResponseResult getHGRoadData(@RequestParam String datetimeStr) {
        // Speed bins are half-open and tested with speed >= min and speed < max: 30.0 falls into
        // the 30 to 50 bin, and 250 or more falls into none.
        int[][] ranges = {{0, 30}, {30, 50}, {50, 70}, {70, 120}, {120, 150}, {150, 250}}; // 初始化速度区间
        // 查询大小车分界值参数
        List<SystemConfig> carWidthConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "carWidth")
                .orderByAsc(SystemConfig::getConfigSort));
        float carWidthParam = Float.parseFloat(carWidthConfigList.get(0).getConfigValue());
        List<HGRoadStatisticsDataVO> hgRoadStatisticsDataVOList = new ArrayList<>(); // 返回数据列表
        // The day key is the text before the first space, so it matches the yyyy-MM-dd keys the
        // scheduler wrote only when datetimeStr starts with that form.
        String dayKey = datetimeStr.split(" ")[0];
        // 总路段排序列表
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery()
                .eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));

        // 车辆行驶方向
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation"));
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());
        boolean switchValue;
        if (orientationValue == upDownValue) {
            // 推送上行方向
            switchValue = true;
        } else {
            // 推送下行方向
            switchValue = false;
        }
        // 道路排序列表
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery()
                .in(RoadInfo::getType, Arrays.asList(2, 3))
                .orderByAsc(RoadInfo::getRoadSort));

        // 解析详细时间
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // A string not in yyyy-MM-dd HH:mm:ss form throws DateTimeParseException here.
        LocalDateTime parseDateTime = LocalDateTime.parse(datetimeStr, formatter);
        // The window covers the requested minute: 10:15:42 gives 10:15:00 to 10:15:59 inclusive,
        // and because the end has zero nanos, a log timed 10:15:59.5 falls outside.
        LocalDateTime startTime = parseDateTime.withSecond(0).withNano(0); // 设置为当前分钟的开始秒
        LocalDateTime endTime = parseDateTime.withSecond(59).withNano(0); // 设置为当前分钟的最后秒

        // 日志临时表中获取记录
        List<DataLogTemp> dataLogList = dataLogTempMapper.selectList(Wrappers.<DataLogTemp>lambdaQuery()
                .ge(DataLogTemp::getLogTime, startTime)
                .le(DataLogTemp::getLogTime, endTime));
        // Each logged snapshot in the minute is parsed like the Redis snapshot, and its end-time
        // frames are added to road rows loaded fresh for this request. The figures therefore cover
        // this minute only, except for the Redis day totals read at the end.
        for (DataLogTemp dataLog : dataLogList) {
            // 解析carTrackDTO
            CarTrackDTO carTrackDTO = JSONUtil.toBean(dataLog.getValueStr(), CarTrackDTO.class);
            // 单次数据只处理结束时间计数的车速ArrayList
            List<CarTrackData> statisticsList = carTrackDTO.getList().stream()
                    .filter(data -> data.getTime().isEqual(carTrackDTO.getEndTime()))
                    .collect(Collectors.toList());
            // Position of this log in the result list. Index 0 seeds the six speed bins for every
            // road and is the only log whose frames feed the real-time big/small sets and the
            // bins. With no log in the window, roads end up with no bins.
            int index = dataLogList.indexOf(dataLog);
            // 遍历路段
            for (RoadInfo roadInfo : roadInfoList) {
                // 速度区间只在第一条数据日志时初始化
                if (index == 0) {
                    for (int i = 0; i < ranges.length; i++) {
                        RoadInfo.SpeedItem speedItem = new RoadInfo.SpeedItem();
                        speedItem.setMin(ranges[i][0]);
                        speedItem.setMax(ranges[i][1]);
                        roadInfo.getSpeedItemList().add(speedItem);
                    }
                }
                // 遍历车速列表
                statisticsList.forEach(carTrackData -> {
                    if (carTrackData.getCarTempIdList().isEmpty()) {
                        return; // 过滤空数据
                    }
                    int orientation = carTrackData.getOrientationList().get(0);
                    int realOrientation;
                    if (switchValue) {
                        realOrientation = orientation;
                    } else {
                        realOrientation = -orientation;
                    }
                    for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                        int extendedTag = carTrackData.getExtendedTagList().get(i); // 1：冒头车
                        if (extendedTag == 1) {
                            continue;
                        }
                        // A width exactly equal to the threshold counts as small in the real-time
                        // sets and bins, which use a strict greater-than, but as big in the
                        // per-minute CarItem tally, which uses greater-or-equal.
                        float width = carTrackData.getWidthList().get(i);
                        int distance = carTrackData.getDistanceList().get(i);
                        // 统计速度，平均速度为距离速度平均值（分母全部相同）
                        double speed = Math.abs(carTrackData.getSpeedList().get(i) * 3.6f);
                        String tempId = carTrackData.getCarTempIdList().get(i);
                        // Same half-open distance test and direction test as in the schedulers.
                        if (distance >= roadInfo.getStartDistance()
                                && distance < roadInfo.getEndDistance()
                                && roadInfo.getOrientation() == realOrientation) {
                            if (index == 0) {
                                // 实时大小车数
                                if (width > carWidthParam) {
                                    roadInfo.getRealTimeBigCarTempIdSet().add(tempId);
                                } else {
                                    roadInfo.getRealTimeSmallCarTempIdSet().add(tempId);
                                }
                                // 遍历速度区间，车流类型更新大小车量
                                roadInfo.getSpeedItemList().forEach(speedItem -> {
                                    if (speed >= speedItem.getMin() && speed < speedItem.getMax()) {
                                        if (width > carWidthParam) { // 大车
                                            speedItem.setBigCarCount(speedItem.getBigCarCount() + 1);
                                        } else { // 小车
                                            speedItem.setSmallCarCount(speedItem.getSmallCarCount() + 1);
                                        }
                                    }
                                });
                            }
                            // 日数据
                            roadInfo.setDaySumSpeed(roadInfo.getDaySumSpeed() + Math.abs(speed));
                            roadInfo.setDaySumCarCount(roadInfo.getDaySumCarCount() + 1);
                            // Because the rows are freshly loaded on each request, this day
                            // average only covers frames from this minute's logs; it is returned
                            // as minuteAveSpeed.
                            roadInfo.setDayAveSpeed((int) (roadInfo.getDaySumSpeed() / roadInfo.getDaySumCarCount()));
                            // 统计每分钟的车辆数
                            if (roadInfo.getMinuteTempIdSet().contains(tempId)) {
                                // 查找对应tempId在list中的引用，对其数据累增
                                Optional<RoadInfo.CarItem> optional = roadInfo.getCarItemList().stream()
                                        .filter(tempItem -> tempItem.getTempId().equals(tempId))
                                        .findFirst();
                                if (optional.isPresent()) {
                                    RoadInfo.CarItem found = optional.get();
                                    if (width >= carWidthParam) { // 大车
                                        found.setBigWidthCount(found.getBigWidthCount() + 1);
                                    } else if (width < carWidthParam) { // 小车
                                        found.setSmallWidthCount(found.getSmallWidthCount() + 1);
                                    }
                                }
                            } else {
                                // 满足条件且tempId未存在，新建并加入到list
                                RoadInfo.CarItem roadCarItem = new RoadInfo.CarItem();
                                roadCarItem.setTempId(tempId);
                                if (width >= carWidthParam) { // 大车
                                    roadCarItem.setBigWidthCount(1);
                                } else if (width < carWidthParam) { // 小车
                                    roadCarItem.setSmallWidthCount(1);
                                }
                                // The minute id set and the item list are kept in step: there is
                                // one CarItem per distinct vehicle across all logs of the minute,
                                // each holding its frame tally for the majority vote below.
                                roadInfo.getMinuteTempIdSet().add(tempId); // 加入set
                                roadInfo.getCarItemList().add(roadCarItem);
                            }
                        }
                    }
                });
            }
        }

        // 遍历路段
        for (RoadInfo roadInfo : roadInfoList) {
            // 封装数据
            HGRoadStatisticsDataVO vo = new HGRoadStatisticsDataVO();
            vo.setId(roadInfo.getId());
            // K区间
            carKRoadList.forEach(carKRoad -> {
                // Road names must contain the separator 至 with a K name on each side, as
                // createHGRoadInfo builds them; split index 1 throws when the separator is absent.
                // Start and end coordinates come from the type 1 segment with the matching K name,
                // and are not set if none matches.
                if (roadInfo.getRoadName().split("至")[0].equals(carKRoad.getKName())) {
                    vo.setStartKName(carKRoad.getKName());
                    vo.setStartLongitude(carKRoad.getLng());
                    vo.setStartLatitude(carKRoad.getLat());
                }
                if (roadInfo.getRoadName().split("至")[1].equals(carKRoad.getKName())) {
                    vo.setEndKName(carKRoad.getKName());
                    vo.setEndLongitude(carKRoad.getLng());
                    vo.setEndLatitude(carKRoad.getLat());
                }
            });
            vo.setDatetimeStr(datetimeStr);
            vo.setOrientation(roadInfo.getOrientation());
            vo.setType(roadInfo.getType());
            vo.setMinuteAveSpeed(roadInfo.getDayAveSpeed());
            // Real-time counts are the distinct vehicle ids taken from the first log of the minute
            // only.
            vo.setRealTimeBigCarCount(roadInfo.getRealTimeBigCarTempIdSet().size());
            vo.setRealTimeSmallCarCount(roadInfo.getRealTimeSmallCarTempIdSet().size());

            // 封装实时数据分钟大小车
            roadInfo.getCarItemList().forEach(carItem -> {
                // Each vehicle of the minute is classed by frame majority, with ties counting as
                // small, so 2 big and 2 small frames give a small vehicle.
                if (carItem.getSmallWidthCount() >= carItem.getBigWidthCount()) {
                    vo.setMinuteSmallCarCount(vo.getMinuteSmallCarCount() + 1);
                } else {
                    vo.setMinuteBigCarCount(vo.getMinuteBigCarCount() + 1);
                }
            });

            // 封装实时数据速度区间大小车数
            roadInfo.getSpeedItemList().forEach(speedItem -> {
                HGRoadStatisticsDataVO.SpeedItem item = new HGRoadStatisticsDataVO.SpeedItem();
                item.setBigCarCount(speedItem.getBigCarCount());
                item.setSmallCarCount(speedItem.getSmallCarCount());
                item.setMin(speedItem.getMin());
                item.setMax(speedItem.getMax());
                vo.getSpeedItemList().add(item);
            });
            // 封装累加数据，从缓存中获取
            long size = redisTemplate.opsForSet().size(roadInfo.getId() + "tempId" + dayKey);
            vo.setSumDayCarCount((int) size);
            Object speedObj = redisTemplate.opsForValue().get(roadInfo.getId() + "speed" + dayKey);
            Object countObj = redisTemplate.opsForValue().get(roadInfo.getId() + "count" + dayKey);
            if (speedObj != null && countObj != null) {
                String speedStr = String.valueOf(speedObj);
                String countStr = String.valueOf(countObj);
                // The average is total scaled speed divided by frame count, truncated, so 1000.8
                // over 12 gives 83. The values are parsed from their text form, and if either key
                // is missing the average is left unset.
                int aveSpeed = (int) (Double.valueOf(speedStr) / Double.valueOf(countStr));
                vo.setSumDayAveSpeed(aveSpeed);
            }

            hgRoadStatisticsDataVOList.add(vo);
        }

        return ResponseResult.success(hgRoadStatisticsDataVOList);
    }


    // 路段车流统计数据
    @RequestMapping("/roadData")
    public ResponseResult getRoadStatisticsData(@RequestParam(required = false) String date) {
        // date is optional at binding, so a missing value reaches this check and gets an error
        // result instead of a binding failure.
        if (date == null) {
            return ResponseResult.error("日期不能为空");
        }
        // Reads only what statisticsData stored for that day; with no day key the result is an
        // empty list, with no fallback to the table.
        Object roadInfoListObject = redisTemplate.opsForValue().get(date + "-roadInfoList");
        if (roadInfoListObject == null) {
            return ResponseResult.success(new ArrayList<>());
        }

        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));

        List<RoadStatisticsDataVO> roadStatisticsDataVOList = new ArrayList<>();
        List<RoadInfo> roadInfoList = JSON.parseArray(roadInfoListObject.toString(), RoadInfo.class);
        for (RoadInfo roadInfo : roadInfoList) {
            if (roadInfo.getType() == 1) {
                RoadStatisticsDataVO roadStatisticsDataVO = new RoadStatisticsDataVO();
                roadStatisticsDataVO.setRoadName(roadInfo.getRoadName());
                roadStatisticsDataVO.setOrientation(roadInfo.getOrientation());
                roadStatisticsDataVO.setRealTimeCarCount(roadInfo.getRealTimeCarCount());
                roadStatisticsDataVO.setRealTimeAveSpeed(roadInfo.getRealTimeAveSpeed());
                // sumCarCount counts distinct vehicles, while sumAveSpeed averages over frames.
                roadStatisticsDataVO.setSumCarCount(roadInfo.getDaySumCarCountUnique());
                roadStatisticsDataVO.setSumAveSpeed(roadInfo.getDayAveSpeed());
                roadStatisticsDataVO.setId(roadInfo.getId());
                for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                    RoadStatisticsDataVO.HourItem item = new RoadStatisticsDataVO.HourItem();
                    item.setHour(hourItem.getHour());
                    item.setBigCarCount(hourItem.getBigCarCount());
                    item.setSmallCarCount(hourItem.getSmallCarCount());
                    item.setCarCount(hourItem.getCarCount());
                    roadStatisticsDataVO.getHourItemList().add(item);
                }
                roadStatisticsDataVOList.add(roadStatisticsDataVO);
            }
        }
        return ResponseResult.success(roadStatisticsDataVOList);
    }

    // 路段拥堵状态
    @RequestMapping("/mapData")
    public ResponseResult getMapData() {
        // 车流路段方向配置
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        // selectOne expects one row per threshold type. The value of hotSlowParam is the car count
        // a segment must exceed before its speed is judged, and the extension values of the two
        // rows are the congestion and slow speed limits.
        SystemConfig hotCongestionParam = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "hotCongestionParam"));
        SystemConfig hotSlowParam = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "hotSlowParam"));
        int hotCongestionCarCount = Integer.parseInt(hotCongestionParam.getConfigValue());
        int hotCongestionAveSpeed = Integer.parseInt(hotCongestionParam.getConfigValueExt());
        int hotSlowCarCount = Integer.parseInt(hotSlowParam.getConfigValue());
        int hotSlowSpeed = Integer.parseInt(hotSlowParam.getConfigValueExt());

        // Today's date in the server's default zone picks the map data key; when no map data
        // exists for that day, the table rows are shown as loaded.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        Object mapDataObject = redisTemplate.opsForValue().get(date + "-mapData");
        List<MapDataVO> mapDataVOList = new ArrayList<>();
        List<CarKRoad> carKRoadList;
        if (mapDataObject != null) {
            carKRoadList = JSON.parseArray(mapDataObject.toString(), CarKRoad.class);
        } else {
            // 总路段排序列表
            carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery()
                    .eq(CarKRoad::getType, 1)
                    .orderByAsc(CarKRoad::getId));
        }
        for (CarKRoad carKRoad : carKRoadList) {
            MapDataVO mapDataVO = new MapDataVO();
            mapDataVO.setId(carKRoad.getId());
            mapDataVO.setName(carKRoad.getKName());
            mapDataVO.setLng(carKRoad.getLng());
            mapDataVO.setLat(carKRoad.getLat());
            mapDataVO.setRealTimeCarCount(carKRoad.getCarCount());
            mapDataVO.setDistance(carKRoad.getDistance());
            mapDataVO.setDistanceEnd(carKRoad.getDistanceEnd());
            // With hotSlowCarCount 5, congestion speed 20 and slow speed 40: 8 vehicles with a sum
            // of 240 average 30 and get level 2, 8 vehicles averaging 15 get level 1, and 4
            // vehicles get level 3 whatever their speed. A segment with no vehicles keeps the
            // level the row already had.
            if (carKRoad.getCarCount() != 0) {
                carKRoad.setAveSpeed(carKRoad.getSumSpeed() / carKRoad.getCarCount());
                if (carKRoad.getCarCount() > hotSlowCarCount) {
                    // 车流量大于阈值
                    if (carKRoad.getAveSpeed() <= hotCongestionAveSpeed) {
                        carKRoad.setCongestionLevel(1); // 拥堵
                    } else if (carKRoad.getAveSpeed() > hotCongestionAveSpeed && carKRoad.getAveSpeed() <= hotSlowSpeed) {
                        carKRoad.setCongestionLevel(2); // 慢速
                    } else {
                        carKRoad.setCongestionLevel(3); // 流畅
                    }
                } else {
                    // 车流量小于，归类为流畅
                    carKRoad.setCongestionLevel(3);
                }
            }
            if (carKRoad.getCarCount() == 0) {
                mapDataVO.setRealTimeAveSpeed(0);
            } else {
                // Same integer division as the average above; a segment with no vehicles reports 0
                // instead of dividing.
                mapDataVO.setRealTimeAveSpeed(carKRoad.getSumSpeed() / carKRoad.getCarCount());
            }
            mapDataVO.setCongestionLevel(carKRoad.getCongestionLevel());
            // Output orientation is adjusted by the config in the same way the scheduler adjusted
            // track orientations.
            mapDataVO.setOrientation(switchOrientation(orientationConfigList, carKRoad.getOrientation()));
            mapDataVOList.add(mapDataVO);
        }
        return ResponseResult.success(mapDataVOList);
    }

    // 路段车流图表
    @RequestMapping("/carCountChart")
    public ResponseResult getCarCountChart() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Uses today's stored road list; before the first stored tick of the day, the table rows
        // are charted with whatever real-time count they carry.
        Object roadInfoListObject = redisTemplate.opsForValue().get(LocalDateTime.now().format(formatter) + "-roadInfoList");
        List<RoadInfo> roadInfoList;
        if (roadInfoListObject != null) {
            roadInfoList = JSON.parseArray(roadInfoListObject.toString(), RoadInfo.class);
        } else {
            roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery()
                    .eq(RoadInfo::getType, 1)
                    .orderByAsc(RoadInfo::getRoadSort));
        }
        List<ChartItemVO> chartItemVOList = new ArrayList<>();
        for (RoadInfo roadInfo : roadInfoList) {
            ChartItemVO chartItemVO = new ChartItemVO();
            chartItemVO.setValueX(roadInfo.getRoadName());
            chartItemVO.setValueY(roadInfo.getRealTimeCarCount());
            chartItemVO.setOrientation(roadInfo.getOrientation());
            chartItemVOList.add(chartItemVO);
        }
        return ResponseResult.success(chartItemVOList);
    }

    // 隐患热点分析图表
    @RequestMapping("/warningHotChart")
    public ResponseResult getWarningHotChart(String date) {
        if (date == null) {
            return ResponseResult.error("日期不能为空");
        }

        // 判断车流路段方向
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate tempDate = LocalDate.parse(date, formatter);
        List<ExpWarning> expWarningList = new ArrayList<>();
        // Today's warnings come from the live table and other days' from the temp table, copied
        // property by property into ExpWarning so one loop handles both. Only rows with fix 0 and
        // upgrade 0 within that calendar day are counted.
        if (tempDate.equals(LocalDate.now())) {
            expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                    .eq(ExpWarning::getFix, 0)
                    .eq(ExpWarning::getUpgrade, 0)
                    .ge(ExpWarning::getDataTime, tempDate.atStartOfDay())
                    .le(ExpWarning::getDataTime, tempDate.atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarning::getDataTime));
        } else {
            List<ExpWarningTemp> expWarningTempList = expWarningTempMapper.selectList(Wrappers.<ExpWarningTemp>lambdaQuery()
                    .eq(ExpWarningTemp::getFix, 0)
                    .eq(ExpWarningTemp::getUpgrade, 0)
                    .ge(ExpWarningTemp::getDataTime, tempDate.atStartOfDay())
                    .le(ExpWarningTemp::getDataTime, tempDate.atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarningTemp::getDataTime));
            for (ExpWarningTemp expWarningTemp : expWarningTempList) {
                ExpWarning expWarning = new ExpWarning();
                BeanUtils.copyProperties(expWarningTemp, expWarning);
                expWarningList.add(expWarning);
            }
        }

        // 总路段排序列表
        List<CarKRoad> allCarKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery()
                .eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        // K路列表（上下行同名）
        List<String> kTagList = new ArrayList<>();
        // Builds the distinct K tags in id order, so up and down segments sharing a tag appear
        // once; each tag's list position becomes its chart x index.
        for (CarKRoad carKRoad : allCarKRoadList) {
            if (!kTagList.contains(carKRoad.getKTag())) {
                kTagList.add(carKRoad.getKTag());
            }
        }
        WarningHotVO warningHotVO = new WarningHotVO();
        warningHotVO.getKNameList().addAll(kTagList);
        // Twelve two-hour buckets start at 0, 2 and so on up to 22; a warning at hour 13 lands in
        // the bucket starting at 12, y index 6.
        for (int i = 0; i < 24; i += 2) {
            warningHotVO.getHourList().add(i);
        }
        for (String kName : warningHotVO.getKNameList()) {
            for (Integer hour : warningHotVO.getHourList()) {
                WarningHotVO.WarningHotItem warningHotItem = new WarningHotVO.WarningHotItem();
                warningHotItem.setXIndex(warningHotVO.getKNameList().indexOf(kName));
                warningHotItem.setYIndex(warningHotVO.getHourList().indexOf(hour));
                WarningHotVO.WarningHotItem downWarningHotItem = new WarningHotVO.WarningHotItem();
                downWarningHotItem.setXIndex(warningHotVO.getKNameList().indexOf(kName));
                downWarningHotItem.setYIndex(warningHotVO.getHourList().indexOf(hour));
                // Each cell scans every warning, so the cost grows with tags times 12 times
                // warnings. A warning counts when its area text contains the tag as a substring
                // and its hour is the bucket start or the next hour.
                for (ExpWarning expWarning : expWarningList) {
                    int warningHour = expWarning.getDataTime().getHour();
                    // 每个两小时区间包含起始小时及其下一小时
                    if (expWarning.getWarningArea().contains(kName) && (warningHour == hour || warningHour == hour + 1)) {
                        // When the config values match, orientation 1 feeds the up item and any
                        // other orientation the down item; when they differ, -1 feeds the up item.
                        // Every matching warning therefore lands in exactly one of the two.
                        if (orientationValue == upDownValue) {
                            // 推送上行方向
                            if (expWarning.getOrientation() == 1) {
                                warningHotItem.setWarningCount(warningHotItem.getWarningCount() + 1);
                            } else {
                                downWarningHotItem.setWarningCount(downWarningHotItem.getWarningCount() + 1);
                            }
                        } else {
                            // 推送下行方向
                            if (expWarning.getOrientation() == -1) {
                                warningHotItem.setWarningCount(warningHotItem.getWarningCount() + 1);
                            } else {
                                downWarningHotItem.setWarningCount(downWarningHotItem.getWarningCount() + 1);
                            }
                        }
                    }
                }
                // Cells without warnings are left out, so each list holds only cells with at least
                // one warning.
                if (warningHotItem.getWarningCount() > 0) {
                    warningHotVO.getUpWarningHotItemList().add(warningHotItem);
                }
                if (downWarningHotItem.getWarningCount() > 0) {
                    warningHotVO.getDownWarningHotItemList().add(downWarningHotItem);
                }
            }
        }
        return ResponseResult.success(warningHotVO);
    }

    // 查询隐患类型比例
    @RequestMapping("/warningTypeData")
    public ResponseResult getWarningTypeData(String date) {
        if (date == null) {
            return ResponseResult.error("日期不能为空");
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate tempDate = LocalDate.parse(date, formatter);

        List<ExpType> expTypeList = expTypeMapper.selectList(Wrappers.<ExpType>lambdaQuery()
                .eq(ExpType::getEnable, 1)
                .orderByAsc(ExpType::getTypeSort));
        LocalDate today = LocalDate.now();
        List<ExpWarning> expWarningList = new ArrayList<>();
        if (tempDate.equals(today)) {
            expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                    .eq(ExpWarning::getFix, 0)
                    .eq(ExpWarning::getUpgrade, 0)
                    .ge(ExpWarning::getDataTime, tempDate.atStartOfDay())
                    .le(ExpWarning::getDataTime, tempDate.atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarning::getDataTime));
        } else {
            List<ExpWarningTemp> expWarningTempList = expWarningTempMapper.selectList(Wrappers.<ExpWarningTemp>lambdaQuery()
                    .eq(ExpWarningTemp::getFix, 0)
                    .eq(ExpWarningTemp::getUpgrade, 0)
                    .ge(ExpWarningTemp::getDataTime, tempDate.atStartOfDay())
                    .le(ExpWarningTemp::getDataTime, tempDate.atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarningTemp::getDataTime));
            for (ExpWarningTemp expWarningTemp : expWarningTempList) {
                ExpWarning expWarning = new ExpWarning();
                BeanUtils.copyProperties(expWarningTemp, expWarning);
                expWarningList.add(expWarning);
            }
        }
        for (ExpType expType : expTypeList) {
            for (ExpWarning expWarning : expWarningList) {
                // Counts are added onto the value each type row carries as loaded. Types are
                // compared by intValue, so equal numbers match even when they are different boxed
                // objects.
                if (expType.getTypeValue().intValue() == expWarning.getType().intValue()) {
                    expType.setValue(expType.getValue() + 1);
                }
            }
            // The percent is the share of all listed warnings, truncated, with any non-zero share
            // below 1 shown as 1: 7 of 20 gives 35 and 1 of 150 gives 1. With no warnings every
            // value is 0 and every percent is 0, so the 0/0 ratio is never used. Percents need not
            // add up to 100.
            double ratio = expType.getValue() * 100d / expWarningList.size();
            if (expType.getValue() == 0) {
                expType.setPercent(0);
            } else {
                if (ratio < 1) {
                    expType.setPercent(1);
                } else {
                    expType.setPercent((int) ratio);
                }
            }
        }
        List<ExpTypeVO> expTypeVOList = new ArrayList<>();
        for (ExpType expType : expTypeList) {
            ExpTypeVO expTypeVO = new ExpTypeVO();
            expTypeVO.setName(expType.getName());
            expTypeVO.setColor(expType.getColor());
            expTypeVO.setValue(expType.getValue());
            expTypeVO.setPercent(expType.getPercent());
            expTypeVOList.add(expTypeVO);
        }
        return ResponseResult.success(expTypeVOList);
    }

    // 查询最新的隐患列表
    @RequestMapping("/warningList")
    public ResponseResult getWarningList(@RequestParam(required = false) String date) {
        // date is optional at binding, so a missing value gets an error result here; a value not
        // in yyyy-MM-dd form throws while parsing.
        if (date == null) {
            return ResponseResult.error("日期不能为空");
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate tempDate = LocalDate.parse(date, formatter);

        List<ExpWarning> expWarningList = new ArrayList<>();
        // Same live/temp table choice as the charts, with an added state 0 filter, ordered newest
        // first.
        if (tempDate.equals(LocalDate.now())) {
            expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                    .eq(ExpWarning::getFix, 0)
                    .eq(ExpWarning::getUpgrade, 0)
                    .eq(ExpWarning::getState, 0)
                    .ge(ExpWarning::getDataTime, tempDate.atStartOfDay())
                    .le(ExpWarning::getDataTime, tempDate.atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarning::getDataTime));
        } else {
            List<ExpWarningTemp> expWarningTempList = expWarningTempMapper.selectList(Wrappers.<ExpWarningTemp>lambdaQuery()
                    .eq(ExpWarningTemp::getFix, 0)
                    .eq(ExpWarningTemp::getUpgrade, 0)
                    .eq(ExpWarningTemp::getState, 0)
                    .ge(ExpWarningTemp::getDataTime, tempDate.atStartOfDay())
                    .le(ExpWarningTemp::getDataTime, tempDate.atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarningTemp::getDataTime));
            for (ExpWarningTemp expWarningTemp : expWarningTempList) {
                ExpWarning expWarning = new ExpWarning();
                BeanUtils.copyProperties(expWarningTemp, expWarning);
                expWarningList.add(expWarning);
            }
        }
        List<ExpWarningVO> expWarningVOList = new ArrayList<>();
        for (ExpWarning expWarning : expWarningList) {
            ExpWarningVO expWarningVO = new ExpWarningVO();
            // Hutool copies the properties whose names match, so ExpWarning fields without a
            // counterpart in the view object are not carried over.
            BeanUtil.copyProperties(expWarning, expWarningVO);
            expWarningVOList.add(expWarningVO);
        }
        return ResponseResult.success(expWarningVOList);
    }

    // 隐患列表管理
    @RequestMapping("/allWarningList")
    public ResponseResult getAllWarningList(@RequestParam String startDateTime, @RequestParam String endDateTime) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The table is chosen by the start date alone: a range starting today reads only the live
        // table, and any other start reads only the temp table, even when the range ends today.
        LocalDate start = LocalDateTime.parse(startDateTime, formatter).toLocalDate();
        List<ExpWarning> expWarningList = new ArrayList<>();
        if (start.equals(LocalDate.now())) {
            // No fix, upgrade or state filter applies here, and both time bounds are inclusive.
            expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                    .ge(ExpWarning::getDataTime, LocalDateTime.parse(startDateTime, formatter))
                    .le(ExpWarning::getDataTime, LocalDateTime.parse(endDateTime, formatter))
                    .orderByDesc(ExpWarning::getDataTime));
        } else {
            List<ExpWarningTemp> expWarningTempList = expWarningTempMapper.selectList(Wrappers.<ExpWarningTemp>lambdaQuery()
                    .ge(ExpWarningTemp::getDataTime, LocalDateTime.parse(startDateTime, formatter))
                    .le(ExpWarningTemp::getDataTime, LocalDateTime.parse(endDateTime, formatter))
                    .orderByDesc(ExpWarningTemp::getDataTime));
            for (ExpWarningTemp expWarningTemp : expWarningTempList) {
                ExpWarning expWarning = new ExpWarning();
                BeanUtils.copyProperties(expWarningTemp, expWarning);
                expWarningList.add(expWarning);
            }
        }
        List<ExpWarningVO> expWarningVOList = new ArrayList<>();
        for (ExpWarning expWarning : expWarningList) {
            ExpWarningVO expWarningVO = new ExpWarningVO();
            BeanUtil.copyProperties(expWarning, expWarningVO);
            expWarningVOList.add(expWarningVO);
        }
        return ResponseResult.success(expWarningVOList);
    }

    // 历史统计过滤路段列表
    @RequestMapping("/filterRoadList")
    public ResponseResult getFilterRoadList() {
        // 总路段排序列表
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery()
                .ne(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        // Returns the non-type-1 segments with their orientation adjusted in memory only; the rows
        // are not written back.
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        carKRoadList.forEach(carKRoad -> {
            carKRoad.setOrientation(switchOrientation(orientationConfigList, carKRoad.getOrientation()));
        });
        return ResponseResult.success(carKRoadList);
    }

    /**
     * Applies the first orientation row: equal value and extension return the orientation as is,
     * otherwise its negation, so 1 becomes -1 and 0 stays 0. The config is parsed on every call,
     * so callers looping over rows parse it once per row.
     */
    public int switchOrientation(List<SystemConfig> orientationConfigList, int orientation) {
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());

        if (orientationValue == upDownValue) {
            // 不需要调转车流方向
            return orientation;
        } else {
            return -orientation;
        }
    }

    /**
     * Every call inserts all 155 rows again with the same ids, 207 to 361. They cover mapped
     * distances 0 to 77100 = 419400 - 342300: 154 full 500 m steps and a last row from 77000 to
     * 77100. Example: i = 0 gives "K342+300至K342+800" for 0 to 500, and i = 1 gives
     * "K342+800至K343+300" for 500 to 1000.
     */
    @GetMapping("createHGRoadInfo")
    public ResponseResult createHGRoadInfo() {
        // 配置参数
        int START_METER = 342300; // 起始实际里程
        // END_METER equals START_METER plus TOTAL_MAPPED: 342300 + 77100 = 419400.
        int END_METER = 419400;   // 终止实际里程
        int TOTAL_MAPPED = 77100; // 映射总距离
        int INTERVAL = 500;       // 标准区间长度
        int fullIntervals = 154;  // 完整区间数 77100 / 500

        // 生成入库格式区间
        for (int i = 0; i <= fullIntervals; i++) {
            int startMapped = i * INTERVAL;
            // The clamp only takes effect on the final pass: i = 154 would give 77500, which is
            // cut to 77100.
            int endMapped = Math.min((i + 1) * INTERVAL, TOTAL_MAPPED); // 最后一段不足500米

            int startMeter = START_METER + startMapped;
            // Labels are the mapped distance plus 342300, so i = 154 gives K419+300 to K419+400.
            int endMeter = START_METER + endMapped;

            String startK = formatKLabel(startMeter);
            String endK = formatKLabel(endMeter);

            RoadInfo roadInfo = new RoadInfo();
            roadInfo.setId(207 + i);
            roadInfo.setRoadName(startK + "至" + endK);
            roadInfo.setRoadSort(i + 1);
            roadInfo.setStartDistance(startMapped);
            roadInfo.setEndDistance(endMapped);
            // All rows get direction -1 and type 2, which the HG scheduler and hgRoadData load
            // through their type 2 or 3 filter; the name is what hgRoadData splits into K names.
            roadInfo.setOrientation(-1);
            roadInfo.setType(2);
            roadInfoMapper.insert(roadInfo);
        }

        return ResponseResult.success();
    }

    /**
     * Prints the same intervals without touching the database, one line per row with label, sort,
     * mapped start and mapped end; the first line is K342+300至K342+800 1 0 500.
     */
    public static void main(String[] args) {
        // 配置参数
        int START_METER = 342300; // 起始实际里程
        int END_METER = 419400;   // 终止实际里程
        int TOTAL_MAPPED = 77100; // 映射总距离
        int INTERVAL = 500;       // 标准区间长度
        int fullIntervals = 154;  // 完整区间数 77100 / 500

        // 生成入库格式区间
        for (int i = 0; i <= fullIntervals; i++) {

            int startMapped = i * INTERVAL;
            int endMapped = Math.min((i + 1) * INTERVAL, TOTAL_MAPPED); // 最后一段不足500米

            int startMeter = START_METER + startMapped;
            int endMeter = START_METER + endMapped;

            String startK = formatKLabel(startMeter);
            String endK = formatKLabel(endMeter);

            System.out.println(startK + "至" + endK + " " + (i + 1) + " " + startMapped + " " + endMapped);
        }
    }

    // 辅助方法：格式化适配存储的K标签
    private static String formatKLabel(int totalMeters) {
        // Splits whole metres into kilometres and a remainder: 342300 gives K342+300, 342050 gives
        // K342+050 with zero padding, and a whole kilometre such as 343000 gives the bare K343.
        // For the generated steps the remainder is always 300 or 800, so the bare form never
        // appears there.
        int km = totalMeters / 1000;
        int m = totalMeters % 1000;
        return m == 0 ? "K" + km : String.format("K%d+%03d", km, m);
    }
}
