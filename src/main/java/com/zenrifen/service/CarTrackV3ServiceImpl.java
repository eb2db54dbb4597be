/*
 * Turns each incoming batch of vehicle detections into CarTrack records, pushes them by direction
 * onto the ScheduleTask queues, and then runs three warning checks over them. processData builds
 * tracks with getCarTrack, hands them to TrackManager, and keeps the last 35 seconds of history;
 * for each direction in the batch it calls singleCarStop, singleCarSlow and
 * multipleCarSlowCongestion. singleCarStop shortlists vehicles that look stopped and passes their
 * points to requestModel, which posts them asynchronously to an external model endpoint. On a
 * positive result it stores a single-car stop warning and can merge nearby ones into a multi-car
 * stop warning. Warnings go through ExpWarningMapper and WarningSocketHandler, inFilterArea marks
 * excluded stretches, and per-road congestion state is kept in Redis between calls.
 */
package com.zenrifen.service;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrifen.config.ScheduleTask;
import com.zenrifen.config.TrackManager;
import com.zenrifen.mapper.CarKRoadMapper;
import com.zenrifen.mapper.CarTrackMapper;
import com.zenrifen.mapper.DotDataMapper;
import com.zenrifen.mapper.ExpWarningMapper;
import com.zenrifen.mapper.RoadInfoMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.dto.CarTrackDTO;
import com.zenrifen.modal.dto.CarTrackData;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.CarTrack;
import com.zenrifen.modal.entity.DotData;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.RoadInfo;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.utils.GeoUtil;
import com.zenrifen.utils.HttpClientProvider;
import com.zenrifen.utils.ResponseResult;
import com.zenrifen.utils.UUIDUtil;
import com.zenrifen.websocket.WarningSocketHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CarTrackV3ServiceImpl implements CarTrackV3Service {
 
    private static final Logger log = LoggerFactory.getLogger(CarTrackV3ServiceImpl.class);
 
    /**
     * Used both to store the latest raw batch and to hold the per-direction road congestion state
     * read and written by multipleCarSlowCongestion.
     */
    @Resource
    private RedisTemplate redisTemplate;
    @Resource
    private CarKRoadMapper carKRoadMapper;
    @Resource
    private RoadInfoMapper roadInfoMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;
    @Resource
    private ExpWarningMapper expWarningMapper;
    @Resource
    private WarningSocketHandler warningSocketHandler;
    @Resource
    private CarTrackMapper carTrackMapper;
    /**
     * Holds the track history across calls; processData adds each batch to it and reads back the
     * recent tracks it uses for the stop check.
     */
    @Resource
    private TrackManager trackManager;
    @Resource
    private DotDataMapper dotDataMapper;
    /**
     * Endpoint that requestModel posts stop candidates to; its JSON reply must carry an integer
     * "result" field, where 1 means the stop is confirmed.
     */
    @Value("${custom-config.model-url}")
    private String modelUrl;

    @Override
    public ResponseResult processData(CarTrackDTO carTrackDTO) {
        long start = System.currentTimeMillis();
        // Overwrites one fixed Redis key on every call, so only the most recent batch is kept
        // there.
        redisTemplate.opsForValue().set("carTrackDTO", JSON.toJSON(carTrackDTO));

        // Sorted by configSort; the first row sets the up/down flip below, and getCarTrack uses
        // every row to map an orientation value to its display name.
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(new LambdaQueryWrapper<SystemConfig>()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
 
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        //下面从数据库里面加载只需要加载一次就可以了
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(new LambdaQueryWrapper<CarKRoad>()
                .eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId)
        );

        // Loaded once per batch and passed down to every check so inFilterArea can test each track
        // against these distance ranges.
        List<SystemConfig> filterAreaList = systemConfigMapper.selectList(new LambdaQueryWrapper<SystemConfig>()
                .eq(SystemConfig::getConfigType, "filterArea"));

        //调整上下行判定方向
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        // The first orientation row holds two integers, configValue and configValueExt, that are
        // compared to decide whether raw orientations are kept or negated.
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());
        // When the two values match, orientations pass through unchanged; otherwise each is
        // negated, so a raw 1 becomes -1 and is sent to the down queue instead of the up queue.
        boolean switchValue = orientationValue == upDownValue;

        //获取车辆宽度
        List<SystemConfig> carWidthConfigList = systemConfigMapper.selectList(new LambdaQueryWrapper<SystemConfig>()
                .eq(SystemConfig::getConfigType, "carWidth").orderByAsc(SystemConfig::getConfigSort));
        //车辆宽度阈值 超过该阈值的为大车
        float carWidth = Float.parseFloat(carWidthConfigList.get(0).getConfigValue());

        // Each CarTrackData holds parallel lists indexed by vehicle; getCarTrack reads index i
        // from every one of them.
        List<CarTrackData> carTrackDataList = carTrackDTO.getList();
        // Collects the tracks of every item in the batch; it becomes the current batch for
        // TrackManager, singleCarSlow and multipleCarSlowCongestion.
        List<CarTrack> carTrackList = new ArrayList<>();
        //循环组装要推送到前端的数据 以及将CarTrack存在数组中
        for(CarTrackData carTrackData : carTrackDataList){
 
            //发送到队列
            List<JSONObject> sendUpCarTrackList = new ArrayList<>();
            List<JSONObject> sendDownCarTrackList = new ArrayList<>();
 
            // The loop bound comes from carTempIdList alone, so every other parallel list must be
            // at least that long or getCarTrack throws IndexOutOfBoundsException.
            for(int i = 0; i < carTrackData.getCarTempIdList().size(); i++){
                CarTrack carTrack = getCarTrack(carTrackData, i, orientationConfigList, formatter, carKRoadList);
                carTrackList.add(carTrack);
 
                JSONObject jsonObject = new JSONObject();
                // Only the JSON sent to the queues uses the flipped value; the CarTrack stored and
                // used by the warning checks keeps the raw orientation.
                int realOrientation = switchValue ? carTrack.getOrientation() : -carTrack.getOrientation();
                jsonObject.set("orientation", realOrientation);
                jsonObject.set("latitude", carTrack.getLatitude());
                jsonObject.set("longitude", carTrack.getLongitude());
                jsonObject.set("distance", carTrack.getDistance());
                jsonObject.set("tempId", carTrack.getTempId());
                jsonObject.set("realKName", carTrack.getRealKName());
                jsonObject.set("dateTime", carTrack.getCurrentTimeStr());
                // Amp is compared against the carWidth threshold: with a threshold of 2.5, an amp
                // of 3.0 gives vehicleType 2 and an amp of 2.0 gives 1.
                if(carTrack.getAmp() >= carWidth){
                    jsonObject.set("vehicleType", 2);
                }else{
                    jsonObject.set("vehicleType", 1);
                }
                // Only an orientation of exactly 1 goes to the up list; every other value,
                // including 0, goes to the down list.
                if(realOrientation == 1){
                    sendUpCarTrackList.add(jsonObject);
                }else{
                    sendDownCarTrackList.add(jsonObject);
                }
            }
            //将车的轨迹数据塞进队列
            if(!sendUpCarTrackList.isEmpty()){
                // Each non-empty direction of each CarTrackData becomes one JSON array string on
                // the shared static queue, so one batch can add several entries per queue.
                ScheduleTask.upCarTrackQueue.add(JSON.toJSONString(sendUpCarTrackList));
            }
            if(!sendDownCarTrackList.isEmpty()){
                ScheduleTask.downCarTrackQueue.add(JSON.toJSONString(sendDownCarTrackList));
            }
        }
 
        //添加到轨迹数据
        trackManager.addTrack(carTrackList, carTrackDTO.getEndTime());
        //最近35秒内的轨迹
        List<CarTrack> tempCarTrackList = new ArrayList<>();
        // Keeps tracks strictly newer than endTime minus 35 s: for an end time of 12:00:35, a
        // track at 12:00:00 is dropped and one at 12:00:01 is kept.
        for(CarTrack recentTrack : trackManager.getRecentTracks()){
            if(recentTrack.getCurrentTime().isAfter(carTrackDTO.getEndTime().minusSeconds(35))){
                tempCarTrackList.add(recentTrack);
            }
        }
 
        // Start of the warning phase, used only for the timing printed at the end.
        long warningStart = System.currentTimeMillis();
        //下面处理预警数据
        long stopTime = 0;
        // stopTime and slowTime add up the time spent in the stop and slow checks over every item
        // in the batch.
        long slowTime = 0;
        // Checks run once per CarTrackData with that item's first orientation; an item with no
        // vehicles is skipped, and two items with the same orientation run the checks twice.
        for(CarTrackData carTrackData : carTrackDataList) {
            if (carTrackData.getCarTempIdList().isEmpty()) {
                continue; // 过滤空数据
            }
            //方向
            int orientation = carTrackData.getOrientationList().get(0);
            //判断单车停车事件
            long startTime = System.currentTimeMillis();
            // The stop check sees the 35-second history, the slow check sees that history plus the
            // current batch, and the congestion check sees only the current batch.
            singleCarStop(carTrackDTO.getEndTime(), orientation, filterAreaList, tempCarTrackList);
            stopTime = stopTime + System.currentTimeMillis() - startTime;
            //判断单车慢速事件
            long slowStart = System.currentTimeMillis();
            singleCarSlow(carTrackDTO.getEndTime(), orientation, filterAreaList, tempCarTrackList, carTrackList);
            slowTime = slowTime + System.currentTimeMillis() - slowStart;
            //判断多车慢速/拥堵事件
            multipleCarSlowCongestion(carTrackDTO.getEndTime(), orientation, filterAreaList, carTrackList);
        }
        long end = System.currentTimeMillis();
        String nowStr = LocalDateTime.now().format(formatter);
        // One timing line per batch: track count, stop and slow check durations, total and
        // warning-phase durations, history size, batch end time and wall-clock time.
        System.out.println("处理数据 " + carTrackList.size() + " 停车耗时 = " + stopTime + " 慢速耗时 = " + slowTime + " 总耗时 = " + (end - start) + " 预警耗时 = " + (end - warningStart) + " 逻辑数据 = " + tempCarTrackList.size() + " 数据结束 = " + carTrackDTO.getEndTime().format(formatter) + " 当前时间 = " + nowStr);
        // Returns success even when a check fails to produce a warning; an exception inside a
        // check, such as a socket send failure rethrown as RuntimeException, propagates instead.
        return ResponseResult.success();
    }
 
 
    @Override
    public CarTrack getCarTrack(CarTrackData carTrackData, int i, List<SystemConfig> orientationConfigList, DateTimeFormatter formatter, List<CarKRoad> carKRoadList) {
        CarTrack carTrack = new CarTrack();
        carTrack.setId(UUIDUtil.uuid());
        // Takes the absolute value and scales by 3.6, the m/s to km/h factor; a raw -10 becomes
        // 36.0.
        float speed = (float) Math.abs(carTrackData.getSpeedList().get(i) * 3.6);
        // Going through Float.toString keeps the float's short decimal form, so rounding to two
        // places HALF_UP turns 44.442 into 44.44 without binary noise.
        BigDecimal bd = new BigDecimal(Float.toString(speed));
        carTrack.setSpeed(bd.setScale(2, RoundingMode.HALF_UP).floatValue());
        // Distance is stored as an absolute value, so it is non-negative whatever sign the input
        // has.
        carTrack.setDistance(Math.abs(carTrackData.getDistanceList().get(i)));
        carTrack.setOrientation(carTrackData.getOrientationList().get(i));
        // The last config row whose value equals this orientation wins; if none matches,
        // orientationName stays unset.
        for(SystemConfig systemConfig : orientationConfigList){
            if(Integer.parseInt(systemConfig.getConfigValue()) == carTrackData.getOrientationList().get(i)){
                carTrack.setOrientationName(systemConfig.getConfigName());
            }
        }
        // currentTime is the item's shared time, so every vehicle in one CarTrackData gets the
        // same timestamp.
        carTrack.setCurrentTime(carTrackData.getTime());
        carTrack.setCurrentTimeStr(carTrackData.getTime().format(formatter));
        carTrack.setCreateTime(LocalDateTime.now());
        // The road segment found for this distance supplies the kName, realKName and the latitude
        // and longitude that the queues and warnings report.
        CarKRoad carKRoad = GeoUtil.getCarKRoadByDistance(carTrack.getDistance(), carKRoadList);
        carTrack.setKName(carKRoad.getKName());
        carTrack.setRealKName(carKRoad.getRealKName());
        carTrack.setLatitude(carKRoad.getLat());
        carTrack.setLongitude(carKRoad.getLng());
        carTrack.setTempId(carTrackData.getCarTempIdList().get(i));
        carTrack.setWidth(carTrackData.getWidthList().get(i));
        carTrack.setAmp(carTrackData.getAmpList().get(i));
        carTrack.setExtendedTag(carTrackData.getExtendedTagList().get(i));
        carTrack.setStartx(carTrackData.getStartx().get(i));
        carTrack.setStarty(carTrackData.getStarty().get(i));
        carTrack.setEndx(carTrackData.getEndx().get(i));
        carTrack.setEndy(carTrackData.getEndy().get(i));
        carTrack.setConf(carTrackData.getConf().get(i));
        carTrack.setExtendx(carTrackData.getExtendx().get(i));
        carTrack.setDiffDistance(carTrackData.getDiffDistance().get(i));
        return carTrack;
    }
 
    @Override
    public void singleCarStop(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> allCarTrackList) {
        // Per-stage duration totals gathered across the candidate loop.
        long idCollectTime = 0;
        long cloneTime = 0;
        long speedCheckTime = 0;
        long roadCheckTime = 0;
        long multiWarnCheckTime = 0;
        long stopWarnCheckTime = 0;
        long offsetCheckTime = 0;
        long modelTime = 0;
 
        long methodStart = System.currentTimeMillis();
 
        //停车事件最大速度
        SystemConfig systemConfig = systemConfigMapper.selectOne(new LambdaQueryWrapper<SystemConfig>().eq(SystemConfig::getConfigType, "singleStopSpeed"));
        // Maximum end speed, in the same km/h units as CarTrack speed, for a point to count as
        // stopped.
        int stopSpeed = Integer.parseInt(systemConfig.getConfigValue());
 
        SystemConfig singleStopRateConfig = systemConfigMapper.selectOne(new LambdaQueryWrapper<SystemConfig>().eq(SystemConfig::getConfigType, "singleStopRate"));
        // Minimum fractional drop from the early average speed to the end speed, for example 0.5
        // for a 50% drop.
        float singleStopRate = Float.parseFloat(singleStopRateConfig.getConfigValue());
 
        // Type-2 roads sorted by roadSort, used to find the road that holds the stop point.
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(new LambdaQueryWrapper<RoadInfo>().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));
 
        //获取经过本次循环的车的tempId
        Set<String> tempIdSet = new HashSet<>();
        // A vehicle becomes a candidate only if it has a point exactly at endTime minus 17 s in
        // this direction; for an end time of 12:00:30 that is a point at 12:00:13.
        for(CarTrack carTrack : allCarTrackList){
            if(carTrack.getOrientation() == orientation){
                //17秒前出现过的车 需要进一步判断
                if(carTrack.getCurrentTime().equals(endTime.minusSeconds(17))){
                    tempIdSet.add(carTrack.getTempId());
                }
            }
        }
 
        idCollectTime = System.currentTimeMillis() - methodStart;
 
        for(String tempId : tempIdSet) {
            //获取每辆车的轨迹数据
            long idLoopStart = System.currentTimeMillis();
 
            // cloneByStream makes a deep copy through serialization, so the time rewrite and the
            // later inserts work on copies and leave the shared history unchanged.
            List<CarTrack> clonedList = ObjectUtil.cloneByStream(allCarTrackList.stream()
                    .filter(carTrack -> carTrack.getTempId().equals(tempId))
                    .filter(carTrack -> carTrack.getOrientation() == orientation)
                    .sorted(Comparator.comparing(CarTrack::getCurrentTime))
                    .collect(Collectors.toList()));
            // The vehicle's latest point is the anchor for the time rewrite below.
            LocalDateTime dataEndTime = clonedList.get(clonedList.size()-1).getCurrentTime();
 
            for(int i=0;i<clonedList.size();i++){
                // Renumbers the points to consecutive seconds ending at the latest one, closing
                // any gaps: points at 10 s, 12 s and 15 s become 13 s, 14 s and 15 s.
                clonedList.get(clonedList.size()-1-i).setCurrentTime(dataEndTime.minusSeconds(i));
            }
 
            long cloneEnd = System.currentTimeMillis();
            cloneTime = cloneTime + cloneEnd - idLoopStart;
 
            List<CarTrack> twelveSecondsCarTrackList = new ArrayList<>();
            List<CarTrack> lastSixSecondsCarTrackList = new ArrayList<>();
            List<CarTrack> twentyFourCarTrackList = new ArrayList<>();
            // Three strict-bound windows relative to endTime: the full window covers endTime-23 s
            // to endTime, the judging window endTime-17 s to endTime-6 s, and the tail endTime-5 s
            // to endTime.
            for (int i = 0; i < clonedList.size(); i++) {
                CarTrack tempCarTrack = clonedList.get(i);
                if (tempCarTrack.getOrientation() == orientation && tempId.equals(tempCarTrack.getTempId())) {
                    if (tempCarTrack.getCurrentTime().isBefore(endTime.plusSeconds(1)) && tempCarTrack.getCurrentTime().isAfter(endTime.minusSeconds(24))) {
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                    if (tempCarTrack.getCurrentTime().isBefore(endTime.minusSeconds(5)) && tempCarTrack.getCurrentTime().isAfter(endTime.minusSeconds(18))) {
                        twelveSecondsCarTrackList.add(tempCarTrack);
                    }
                    if (tempCarTrack.getCurrentTime().isAfter(endTime.minusSeconds(6)) && tempCarTrack.getCurrentTime().isBefore(endTime.plusSeconds(1))) {
                        lastSixSecondsCarTrackList.add(tempCarTrack);
                    }
                }
            }
            // Orders the full window by time, the order requestModel sends and, if confirmed,
            // stores the points in.
            twentyFourCarTrackList.sort(Comparator.comparing(CarTrack::getCurrentTime));
            int trackCount = 0;
            // extendedTag 0 marks a real detection; any such point in the last six seconds means
            // the vehicle is still being seen and is not treated as stopped.
            for (int i = 0; i < lastSixSecondsCarTrackList.size(); i++) {
                CarTrack tempCarTrack = lastSixSecondsCarTrackList.get(i);
                if (tempCarTrack.getExtendedTag() == 0) {
                    trackCount++;
                }
            }
            //最后6秒内不应再检测到车 且判定窗口内至少有6个轨迹点
            if (trackCount > 0 || twelveSecondsCarTrackList.size() < 6) {
                continue;
            }
            // The stop point is the latest point in the judging window; the early speed is the
            // average of its first three points.
            CarTrack happenedCarTrack = twelveSecondsCarTrackList.get(twelveSecondsCarTrackList.size() - 1);
            double avgSpeedFirst = twelveSecondsCarTrackList.stream().limit(3).map(CarTrack::getSpeed).mapToDouble(Float::doubleValue).average().orElse(0.0);
            float endSpeed = happenedCarTrack.getSpeed();
 
            long speedEnd = System.currentTimeMillis();
 
            speedCheckTime = speedCheckTime + speedEnd - cloneEnd;
 
            //最后速度低于阈值 且相对前3个点的平均速度下降比例达到 rate
            if (endSpeed < stopSpeed && !((avgSpeedFirst - endSpeed) / avgSpeedFirst < singleStopRate)) {
                // Splits the judging window into runs of consecutive extendedTag 0 points, stored
                // as inclusive [start, end] index pairs; tags 0,0,1,0,0,0 give [0,1] and [3,5]. If
                // avgSpeedFirst is 0 the drop ratio is NaN, the rate test fails, and the negation
                // lets the candidate through.
                List<int[]> validSegments = new ArrayList<>();
                int start = -1;
                // Running i up to size acts as a sentinel that closes a run still open at the end
                // of the list.
                for (int i = 0; i <= twelveSecondsCarTrackList.size(); i++) {
                    if (i == twelveSecondsCarTrackList.size() || twelveSecondsCarTrackList.get(i).getExtendedTag() != 0) {
                        if (start != -1) {
                            validSegments.add(new int[]{start, i - 1});
                            start = -1;
                        }
                    } else {
                        if (start == -1) {
                            start = i;
                        }
                    }
                }
                // One run of at least five real detections is enough to continue.
                boolean found = false;
                for (int[] segment : validSegments) {
                    int len = segment[1] - segment[0] + 1;
                    if (len >= 5) {
                        found = true;
                        break;
                    }
                }
                // Otherwise two runs whose lengths add up to at least five also qualify; the four
                // length pairs tested cover every such pair, so the runs [0,1] and [3,5] above,
                // with lengths 2 and 3, pass.
                for (int i = 0; i < validSegments.size(); i++) {
                    int len1 = validSegments.get(i)[1] - validSegments.get(i)[0] + 1;
                    for (int j = i + 1; j < validSegments.size(); j++) {
                        int len2 = validSegments.get(j)[1] - validSegments.get(j)[0] + 1;
                        if (validSegments.get(j)[0] > validSegments.get(i)[1]) {
                            if ((len1 >= 3 && len2 >= 2) || (len1 >= 4 && len2 >= 1) || (len2 >= 3 && len1 >= 2) || (len2 >= 4 && len1 >= 1)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                // Candidates without enough real detections stop here and never reach the model.
                if (!found) {
                    continue;
                }
                //定位道路
                RoadInfo currentRoad = null;
                // Road ranges are half-open (start, end], and if ranges overlap the last matching
                // road in roadSort order wins; no match leaves currentRoad null.
                for (RoadInfo roadInfo : roadInfoList) {
                    if (happenedCarTrack.getDistance() > roadInfo.getStartDistance() && happenedCarTrack.getDistance() <= roadInfo.getEndDistance()) {
                        currentRoad = roadInfo;
                    }
                }
                long roadEnd = System.currentTimeMillis();
                roadCheckTime = roadCheckTime + roadEnd - speedEnd;
                //拥堵后不再生成单车停车预警
                if (currentRoad != null) {
                    // A type 3 or 4 warning on this road and direction in the last 10 minutes
                    // suppresses the stop check; a point with no road skips this test.
                    long multipleExpWarningCount = expWarningMapper.selectCount(new LambdaQueryWrapper<ExpWarning>()
                            .ge(ExpWarning::getDataTime, endTime.minusMinutes(10))
                            .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                            .eq(ExpWarning::getRoadId, currentRoad.getId())
                            .in(ExpWarning::getType, Arrays.asList(3, 4)));
                    if (multipleExpWarningCount > 0) {
                        continue;
                    }
                }
                long multiWarnEnd = System.currentTimeMillis();
                multiWarnCheckTime = multiWarnCheckTime + multiWarnEnd - roadEnd;
                //1分钟内同一辆车只发生一次停车预警
                long stopExpWarningCount = expWarningMapper.selectCount(new LambdaQueryWrapper<ExpWarning>()
                        .ge(ExpWarning::getDataTime, endTime.minusMinutes(1))
                        .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                        .eq(ExpWarning::getFix, 0)
                        .eq(ExpWarning::getType, 1)
                        .eq(ExpWarning::getTempId, tempId));
                // Only type 1 warnings with fix 0 for this tempId and direction in the last minute
                // count toward this limit.
                if (stopExpWarningCount > 0) {
                    continue;
                }
                long stopWarnEnd = System.currentTimeMillis();
                stopWarnCheckTime = stopWarnCheckTime + stopWarnEnd - multiWarnEnd;
                //判断位移
                boolean offset = false;
                // A jump of more than 15 between one point's endx and the next point's startx
                // counts as an offset; with endx 100 and next startx 120 the difference is 20, and
                // the time of the earlier point is kept.
                LocalDateTime offsetTime = null;
                for (int i = 0; i < twelveSecondsCarTrackList.size() - 1; i++) {
                    CarTrack current = twelveSecondsCarTrackList.get(i);
                    CarTrack next = twelveSecondsCarTrackList.get(i + 1);
                    // 计算两个相邻X的绝对差值
                    int absDifference = Math.abs(next.getStartx() - current.getEndx());
                    // 检查是否大于15
                    if (absDifference > 15) {
                        offset = true;
                        offsetTime = current.getCurrentTime();
                        break;
                    }
                }
 
                long offsetEnd = System.currentTimeMillis();
                offsetCheckTime = offsetCheckTime + offsetEnd - stopWarnEnd;
 
                // After an offset the window is split into points at or before the offset time and
                // points after it; only the larger half is sent, and only if it has more than four
                // points.
                if (offset) {
                    List<CarTrack> afterOffsetCarTrackList = new ArrayList<>();
                    List<CarTrack> beforeOffsetCarTrackList = new ArrayList<>();
                    for (CarTrack carTrack : twelveSecondsCarTrackList) {
                        // The point at the offset time itself falls into the before half, so
                        // splitting 12 points after the fifth gives 5 before and 7 after, and the
                        // after half is sent.
                        if (carTrack.getCurrentTime().isAfter(offsetTime)) {
                            afterOffsetCarTrackList.add(carTrack);
                        } else {
                            beforeOffsetCarTrackList.add(carTrack);
                        }
                    }
                    if (afterOffsetCarTrackList.size() > beforeOffsetCarTrackList.size() && afterOffsetCarTrackList.size() > 4) {
                        requestModel(afterOffsetCarTrackList, currentRoad, happenedCarTrack, endTime, filterAreaList);
                    }
                    if (beforeOffsetCarTrackList.size() > afterOffsetCarTrackList.size() && beforeOffsetCarTrackList.size() > 4) {
                        requestModel(beforeOffsetCarTrackList, currentRoad, happenedCarTrack, endTime, filterAreaList);
                    }
                    // On a tie the before half is sent; with halves of four points or fewer
                    // nothing is sent for this candidate.
                    if (beforeOffsetCarTrackList.size() == afterOffsetCarTrackList.size() && beforeOffsetCarTrackList.size() > 4) {
                        requestModel(beforeOffsetCarTrackList, currentRoad, happenedCarTrack, endTime, filterAreaList);
                    }
                } else {
                    //把经过的所有的轨迹点传过去
                    requestModel(twentyFourCarTrackList, currentRoad, happenedCarTrack, endTime, filterAreaList);
                }
                // Measures only the time to enqueue the request, since requestModel returns before
                // the model answers.
                long modelEnd = System.currentTimeMillis();
                modelTime = modelTime + modelEnd - offsetEnd;
            }
        }
    }
 
    /**
     * Serializes the given points, posts them asynchronously to the model, and on a confirming
     * reply stores the single-car stop warning and its tracks, then looks for other stop warnings
     * nearby to merge into a multi-car stop warning.
     */
    public void requestModel(List<CarTrack> allCarTrackList, RoadInfo currentRoad, CarTrack happenedCarTrack, LocalDateTime endTime, List<SystemConfig> filterAreaList){
        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (CarTrack sendCarTrack : allCarTrackList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orientation",sendCarTrack.getOrientation());
            jsonObject.put("startx",sendCarTrack.getStartx());
            jsonObject.put("endx",sendCarTrack.getEndx());
            jsonObject.put("speed",sendCarTrack.getSpeed());
            jsonObject.put("tempId",sendCarTrack.getTempId());
            jsonObject.put("time",sendCarTrack.getCurrentTimeStr());
            jsonObject.put("distance",sendCarTrack.getDistance());
            jsonObject.put("kName",sendCarTrack.getRealKName());
            jsonObjectList.add(jsonObject);
        }
 
        // A list of exactly 23 points is padded to 24 by repeating the last point with its extent
        // moved forward by its own width: startx 90 and endx 100 add a point from 100 to 110 with
        // the same time.
        if(jsonObjectList.size() == 23){
            CarTrack tempCarTrack = allCarTrackList.get(allCarTrackList.size()-1);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orientation",tempCarTrack.getOrientation());
            jsonObject.put("startx",tempCarTrack.getEndx());
            jsonObject.put("endx",tempCarTrack.getEndx() + (tempCarTrack.getEndx() - tempCarTrack.getStartx()));
            jsonObject.put("speed",tempCarTrack.getSpeed());
            jsonObject.put("tempId",tempCarTrack.getTempId());
            jsonObject.put("time",tempCarTrack.getCurrentTimeStr());
            jsonObject.put("distance",tempCarTrack.getDistance());
            jsonObject.put("kName",tempCarTrack.getRealKName());
            jsonObjectList.add(jsonObject);
        }
 
        // The body is the JSON array of point objects, sent as UTF-8 JSON.
        Request request = new Request.Builder()
                .url(modelUrl)
                .post(RequestBody.create(MediaType.get("application/json;charset=utf-8"), JSONUtil.toJsonStr(jsonObjectList)))
                .build();
 
        // The callback runs on an OkHttp thread, so everything below reads the captured arguments
        // after the caller has moved on.
        HttpClientProvider.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is only printed; no warning or DotData row is written for
                // it.
                System.out.println("模型接口调用失败");
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // response.body().string() reads the body and closes the response, so only the
                // unsuccessful branch closes it explicitly.
                if (response.isSuccessful()) {
                    JSONObject jsonObject = JSONUtil.parseObj(response.body().string());
                    int result = jsonObject.getInt("result");
                    if (result == 1) {
                        System.out.println("判定通过tempId = " + jsonObjectList.get(0).getStr("tempId"));
                        ExpWarning expWarning = new ExpWarning();
                        // Type 1 is the single-car stop warning; its time, position and speed come
                        // from the stop point chosen in singleCarStop.
                        expWarning.setType(1);
                        expWarning.setMessage("[单车停车预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + happenedCarTrack.getSpeed().intValue() + "km/h");
                        expWarning.setWarningArea(happenedCarTrack.getRealKName());
                        expWarning.setTempId(happenedCarTrack.getTempId());
                        expWarning.setOrientation(happenedCarTrack.getOrientation());
                        expWarning.setSpeed(happenedCarTrack.getSpeed());
                        expWarning.setLongitude(happenedCarTrack.getLongitude());
                        expWarning.setLatitude(happenedCarTrack.getLatitude());
                        if(currentRoad != null){
                            expWarning.setRoadId(currentRoad.getId());
                        }
                        expWarning.setDataTime(happenedCarTrack.getCurrentTime());
                        expWarning.setEndTime(endTime);
                        expWarning.setState(0);
                        expWarning.setDistance(happenedCarTrack.getDistance());
                        expWarning.setCreateTime(LocalDateTime.now());
                        // Inside a filter area the warning is stored with upgrade 1 and no
                        // DotData; outside, it gets upgrade 0 and the sent payload is saved as a
                        // DotData row with its result.
                        if (inFilterArea(happenedCarTrack, filterAreaList)) {
                            expWarning.setUpgrade(1);
                        } else {
                            expWarning.setUpgrade(0);
                            DotData dotData = new DotData();
                            dotData.setValueStr(JSONUtil.toJsonStr(jsonObjectList));
                            dotData.setResult(result);
                            dotData.setCreateTime(LocalDateTime.now());
                            dotDataMapper.insert(dotData);
                        }
                        // The warning is inserted first because the track rows below are linked to
                        // it by its generated id.
                        expWarningMapper.insert(expWarning);
                        // Sorts the caller's list in place, so the stored track rows follow time
                        // order.
                        allCarTrackList.sort(Comparator.comparing(CarTrack::getCurrentTime));
                        for (CarTrack track : allCarTrackList) {
                            // Clearing trackId before each insert lets every copied point be
                            // stored as a new row linked to this warning.
                            track.setTrackId(null);
                            track.setExpWarningId(expWarning.getId());
                            carTrackMapper.insert(track);
                        }
                        try {
                            // Only warnings outside a filter area, with upgrade 0, are pushed to
                            // the socket clients.
                            if(expWarning.getUpgrade() == 0){
                                warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // Finds type 1 warnings in this direction within 80 s of endTime by data
                        // time and 150 of the stop distance; the warning just inserted normally
                        // matches too, so more than one means another nearby stop exists.
                        List<ExpWarning> expWarningList = expWarningMapper.selectList(new LambdaQueryWrapper<ExpWarning>()
                                .ge(ExpWarning::getDataTime, endTime.minusSeconds(80))
                                .le(ExpWarning::getDataTime, endTime.plusSeconds(80))
                                .ge(ExpWarning::getDistance, happenedCarTrack.getDistance() - 150)
                                .le(ExpWarning::getDistance, happenedCarTrack.getDistance() + 150)
                                .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                                .eq(ExpWarning::getType, 1));
                        if (expWarningList.size() > 1) {
                            // Every matched single-car warning is set to upgrade 1, and DotData
                            // rows created within 30 s of its end time whose payload contains its
                            // tempId are deleted.
                            for (ExpWarning warning : expWarningList) {
                                //这些warning之前为单车停车 所以直接改成upgrade为1即可
                                warning.setUpgrade(1);
                                expWarningMapper.updateById(warning);
                                List<DotData> dotDataList = dotDataMapper.selectList(new LambdaQueryWrapper<DotData>().ge(DotData::getCreateTime, warning.getEndTime().minusSeconds(30)).le(DotData::getCreateTime, warning.getEndTime().plusSeconds(30)).like(DotData::getValueStr, "%"+warning.getTempId()+"%"));
                                dotDataList.forEach(dotData -> dotDataMapper.deleteById(dotData));
                            }
                            // A type 2 warning in this direction within 90 s of endTime and 300 of
                            // the stop distance is reused if one exists; otherwise a new one is
                            // inserted.
                            List<ExpWarning> multipleList = expWarningMapper.selectList(new LambdaQueryWrapper<ExpWarning>()
                                    .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                                    .ge(ExpWarning::getEndTime, endTime.minusSeconds(90))
                                    .le(ExpWarning::getEndTime, endTime.plusSeconds(90))
                                    .eq(ExpWarning::getType, 2)
                                    .ge(ExpWarning::getDistance, happenedCarTrack.getDistance() - 300)
                                    .le(ExpWarning::getDistance, happenedCarTrack.getDistance() + 300));
                            String tempIdsAsString = expWarningList.stream()
                                    .map(ExpWarning::getTempId)
                                    .collect(Collectors.joining(", "));
                            String kNameString = expWarningList.stream()
                                    .map(ExpWarning::getWarningArea)
                                    .collect(Collectors.joining(", "));
                            // Distance is the rounded mean of the grouped warnings: 1000, 1100 and
                            // 1250 average 1116.67 and give 1117.
                            Integer averageDistance = (int)Math.round(expWarningList.stream().mapToInt(ExpWarning::getDistance).average().orElse(0.0));
                            ExpWarning multipleExpWarning;
                            // The first matching multi-car warning is updated in place; its
                            // latitude, createTime and dataTime stay as they were.
                            if (!multipleList.isEmpty()) {
                                multipleExpWarning = multipleList.get(0);
                                // A stop point that matched no road keeps the area and road id.
                                if (currentRoad != null) {
                                    multipleExpWarning.setWarningArea(currentRoad.getRoadName());
                                    multipleExpWarning.setRoadId(currentRoad.getId());
                                }
                                multipleExpWarning.setTempId(tempIdsAsString);
                                multipleExpWarning.setLongitude(happenedCarTrack.getLongitude());
                                multipleExpWarning.setOrientation(happenedCarTrack.getOrientation());
                                multipleExpWarning.setMessage("[多车停车预警]" + happenedCarTrack.getOrientationName() + " 位置:" + kNameString + ",平均速度" + happenedCarTrack.getSpeed().intValue() + "km/h");
                                multipleExpWarning.setSpeed(happenedCarTrack.getSpeed());
                                multipleExpWarning.setEndTime(endTime);
                                multipleExpWarning.setDistance(averageDistance);
                                // The stop point's distance is replaced with the average so the
                                // filter-area test below checks the group's mean position.
                                happenedCarTrack.setDistance(averageDistance);
                                if (inFilterArea(happenedCarTrack, filterAreaList)) {
                                    multipleExpWarning.setUpgrade(1);
                                } else {
                                    multipleExpWarning.setUpgrade(0);
                                }
                                expWarningMapper.updateById(multipleExpWarning);
                            } else {
                                multipleExpWarning = new ExpWarning();
                                multipleExpWarning.setType(2);
                                if (currentRoad != null) {
                                    multipleExpWarning.setWarningArea(currentRoad.getRoadName());
                                    multipleExpWarning.setRoadId(currentRoad.getId());
                                }
                                multipleExpWarning.setTempId(tempIdsAsString);
                                multipleExpWarning.setLongitude(happenedCarTrack.getLongitude());
                                multipleExpWarning.setOrientation(happenedCarTrack.getOrientation());
                                multipleExpWarning.setLatitude(happenedCarTrack.getLatitude());
                                multipleExpWarning.setMessage("[多车停车预警]" + happenedCarTrack.getOrientationName() + " 位置:" + kNameString + ",平均速度" + happenedCarTrack.getSpeed().intValue() + "km/h");
                                multipleExpWarning.setSpeed(happenedCarTrack.getSpeed());
                                multipleExpWarning.setEndTime(endTime);
                                multipleExpWarning.setCreateTime(LocalDateTime.now());
                                // Both creation and data time are set to the wall clock when the
                                // warning is first built.
                                multipleExpWarning.setDataTime(LocalDateTime.now());
                                multipleExpWarning.setDistance(averageDistance);
                                multipleExpWarning.setState(0);
                                happenedCarTrack.setDistance(averageDistance);
                                if (inFilterArea(happenedCarTrack, filterAreaList)) {
                                    multipleExpWarning.setUpgrade(1);
                                } else {
                                    multipleExpWarning.setUpgrade(0);
                                }
                                expWarningMapper.insert(multipleExpWarning);
                            }
                            try {
                                // The push is gated on the upgrade value given to the single-car
                                // warning when it was created, not on the multi-car warning's own
                                // flag.
                                if(expWarning.getUpgrade() == 0){
                                    warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(multipleExpWarning));
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }else{
                        // A reply other than 1 still stores the sent payload with its result as a
                        // DotData row, and no warning is created.
                        DotData dotData = new DotData();
                        dotData.setValueStr(JSONUtil.toJsonStr(jsonObjectList));
                        dotData.setResult(result);
                        dotData.setCreateTime(LocalDateTime.now());
                        dotDataMapper.insert(dotData);
                        System.out.println("未通过模型判定tempId = " + jsonObjectList.get(0).getStr("tempId"));
                    }
                } else {
                    System.out.println("模型调用失败" + response);
                    response.close();
                }
            }
        });
    }
 
    /**
     * Raises a single-car slow warning for each vehicle in the current batch whose real detections
     * over the last 35 seconds average below the configured slow speed.
     */
    public void singleCarSlow(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> allCarTrackList, List<CarTrack> currentCarTrackList) {
        SystemConfig systemConfig = systemConfigMapper.selectOne(new LambdaQueryWrapper<SystemConfig>().eq(SystemConfig::getConfigType, "singleSlowSpeed"));
        //低速事件最大速度
        int slowSpeed = Integer.parseInt(systemConfig.getConfigValue());
        // Same road lookup table as the stop check: type-2 roads in roadSort order.
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(new LambdaQueryWrapper<RoadInfo>().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));
        //获取经过本次循环的车的tempId
        Set<String> tempIdSet = currentCarTrackList.stream()
                .filter(carTrack -> carTrack.getOrientation() == orientation)
                .map(CarTrack::getTempId)
                .collect(Collectors.toSet());
        for(String tempId : tempIdSet) {
            //获取每辆车的轨迹数据
            List<CarTrack> clonedList = ObjectUtil.cloneByStream(allCarTrackList.stream()
                    .filter(carTrack -> carTrack.getTempId().equals(tempId))
                    .filter(carTrack -> carTrack.getOrientation() == orientation)
                    .filter(carTrack -> carTrack.getExtendedTag() == 0)
                    .filter(carTrack -> carTrack.getCurrentTime().isAfter(endTime.minusSeconds(35)))
                    .sorted(Comparator.comparing(CarTrack::getCurrentTime))
                    .collect(Collectors.toList()));
            // Fewer than 30 such points skips the vehicle, so it must have been seen in most of
            // the 35-second span.
            if(clonedList.size() < 30){
                continue;
            }
            // The warning is placed at the vehicle's latest real detection.
            CarTrack happenedCarTrack = clonedList.get(clonedList.size()-1);
            float averageSpeed = (float)clonedList.stream()
                    .mapToDouble(CarTrack::getSpeed)
                    .average()
                    .orElse(0.0);
            // Average speed over all kept points: 32 points averaging 18.4 with a limit of 20
            // pass, and the message then shows 18 km/h.
            if(averageSpeed >= slowSpeed){
                continue;
            }
            //定位道路
            RoadInfo currentRoad = null;
            // Same half-open (start, end] road match as the stop check; the last matching road
            // wins.
            for (RoadInfo roadInfo : roadInfoList) {
                if(happenedCarTrack.getDistance() > roadInfo.getStartDistance() && happenedCarTrack.getDistance() <= roadInfo.getEndDistance()){
                    currentRoad = roadInfo;
                }
            }
            //拥堵后不再生成单车慢速预警
            if(currentRoad != null){
                // A type 3 or 4 warning on the same road and direction in the last 20 minutes
                // suppresses the slow warning.
                long multipleExpWarningCount = expWarningMapper.selectCount(new LambdaQueryWrapper<ExpWarning>()
                        .ge(ExpWarning::getDataTime, endTime.minusMinutes(20))
                        .eq(ExpWarning::getRoadId, currentRoad.getId())
                        .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                        .in(ExpWarning::getType, Arrays.asList(3,4)));
                if(multipleExpWarningCount > 0){
                    continue;
                }
            }
            //1分钟内同一辆车只发生一次慢速预警
            long expWarningCount = expWarningMapper.selectCount(new LambdaQueryWrapper<ExpWarning>()
                    .ge(ExpWarning::getDataTime, endTime.minusMinutes(1))
                    .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                    .eq(ExpWarning::getTempId, happenedCarTrack.getTempId())
                    .eq(ExpWarning::getType, 5));
            // A type 5 warning for this tempId and direction in the last minute blocks another
            // one.
            if(expWarningCount > 0){
                continue;
            }
            // Inside a filter area no slow warning is stored at all, unlike the stop path, which
            // stores one with upgrade 1.
            if (!inFilterArea(happenedCarTrack, filterAreaList)) {
                ExpWarning expWarning = new ExpWarning();
                expWarning.setType(5);
                expWarning.setTempId(happenedCarTrack.getTempId());
                expWarning.setMessage("[单车慢速预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + (int)averageSpeed + "km/h");
                expWarning.setWarningArea(happenedCarTrack.getRealKName());
                expWarning.setOrientation(happenedCarTrack.getOrientation());
                expWarning.setDistance(happenedCarTrack.getDistance());
                expWarning.setSpeed(averageSpeed);
                expWarning.setLongitude(happenedCarTrack.getLongitude());
                if(currentRoad != null){
                   expWarning.setRoadId(currentRoad.getId());
                }
                expWarning.setLatitude(happenedCarTrack.getLatitude());
                expWarning.setDataTime(happenedCarTrack.getCurrentTime());
                expWarning.setEndTime(endTime);
                expWarning.setCreateTime(LocalDateTime.now());
                expWarning.setState(0);
                // The warning id set on insert is used to link each copied track row below.
                expWarningMapper.insert(expWarning);
                for (CarTrack track : clonedList) {
                    track.setExpWarningId(expWarning.getId());
                    track.setTrackId(null);
                    carTrackMapper.insert(track);
                }
                try {
                    // A socket send failure is rethrown as RuntimeException, which ends the check
                    // for the remaining vehicles and propagates out of processData.
                    warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Runs a per-road state machine for one direction: status 3 is free flow, and status 1
     * (congestion) or 2 (slow traffic) is entered after eight low-speed hits and left after eight
     * normal-speed hits.
     */
    public void multipleCarSlowCongestion(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> carTrackList) {
        // Built-in defaults that are used unless a config row of the matching type overrides them;
        // if several rows share a type, the last one read wins.
        int slowSpeed = 45;
        int slowCarCount = 10;
        int congestionSpeed = 40;
        List<SystemConfig> systemConfigList = systemConfigMapper.selectList(Wrappers.lambdaQuery());
        for (SystemConfig systemConfig : systemConfigList) {
            if (systemConfig.getConfigType().equals("multipleSlowSpeed")) {
                slowSpeed = Integer.parseInt(systemConfig.getConfigValue());
            }
            if (systemConfig.getConfigType().equals("multipleSlowCount")) {
                slowCarCount = Integer.parseInt(systemConfig.getConfigValue());
            }
            if (systemConfig.getConfigType().equals("multipleCongestionSpeed")) {
                congestionSpeed = Integer.parseInt(systemConfig.getConfigValue());
            }
        }
        // Road state for each direction is kept in Redis under "<orientation>-slowRoad"; when
        // absent, type-2 roads are loaded from the database, which then supply the starting status
        // and counters.
        Object slowRoadListObject = redisTemplate.opsForValue().get(orientation + "-slowRoad");
        List<RoadInfo> roadInfoList;
        if(slowRoadListObject == null){
            roadInfoList = roadInfoMapper.selectList(new LambdaQueryWrapper<RoadInfo>().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));
        }else{
            roadInfoList = JSONUtil.toList(slowRoadListObject.toString(), RoadInfo.class);
        }
        List<CarTrack> tempTrackList = new ArrayList<>();
        for(CarTrack recentTrack : carTrackList){
            // Only points from the current batch strictly newer than endTime minus 1 s in this
            // direction are counted, that is, the latest second.
            if(recentTrack.getCurrentTime().isAfter(endTime.minusSeconds(1))  && recentTrack.getOrientation() == orientation){
                tempTrackList.add(recentTrack);
            }
        }
        for (RoadInfo roadInfo : roadInfoList) {
            List<CarTrack> slowCarTrackList = new ArrayList<>();
            for (CarTrack carTrack : tempTrackList) {
                // Points tagged 1 are skipped; every other tag value is counted.
                if (carTrack.getExtendedTag() == 1) {
                    continue;
                }
                // Road bounds are inclusive at both ends here, unlike the half-open match in the
                // stop and slow checks.
                if (carTrack.getDistance() >= roadInfo.getStartDistance() && carTrack.getDistance() <= roadInfo.getEndDistance()) {
                    if (!inFilterArea(carTrack, filterAreaList)) {
                        slowCarTrackList.add(carTrack);
                    }
                }
            }
            // An empty road averages 0, which cannot count as passable, but in free flow it also
            // fails the car-count test.
            float averageSpeed = (float) slowCarTrackList.stream().mapToDouble(CarTrack::getSpeed).average().orElse(0.0);
            if (roadInfo.getRoadStatus() == 3) {
                // A hit needs at least slowCarCount cars on the road and an average below
                // slowSpeed; with the defaults, 10 cars averaging 42 km/h count as a hit.
                if (slowCarTrackList.size() >= slowCarCount && averageSpeed < slowSpeed) {
                    if (roadInfo.getCongestionTime() == null) {
                        roadInfo.setCongestionCount(1);
                    } else {
                        //30秒内检测到低速
                        if ((LocalDateTime.now().minusSeconds(30)).isBefore(roadInfo.getCongestionTime())) {
                            roadInfo.setCongestionCount(roadInfo.getCongestionCount() + 1);
                        } else {
                            roadInfo.setCongestionCount(1);
                        }
                    }
                    roadInfo.setCongestionTime(LocalDateTime.now());
                    log.error(roadInfo.getRoadName() + "第" + roadInfo.getCongestionCount() + "拥堵");
                    System.out.println();
                    // The warning fires on exactly the eighth chained hit; the road then leaves
                    // status 3, so the same episode does not fire again.
                    if (roadInfo.getCongestionCount() == 8) {
                        log.error(roadInfo.getRoadName() + "产生拥堵");
                        System.out.println();
                        ExpWarning expWarning = new ExpWarning();
                        String warningText = "";
                        // Resets the recovery counters so leaving this state needs eight fresh
                        // passable hits.
                        roadInfo.setPassableCount(0);
                        roadInfo.setPassableTime(null);
                        // With the default limits of 45 and 40, an average of 35 gives status 1
                        // and type 4, while 42 gives status 2 and type 3.
                        if (averageSpeed < congestionSpeed) {
                            roadInfo.setRoadStatus(1);
                            expWarning.setType(4);
                            warningText = "[多车拥堵预警]";
                        } else {
                            roadInfo.setRoadStatus(2);
                            expWarning.setType(3);
                            warningText = "[多车缓行预警]";
                        }
                        expWarning.setCreateTime(LocalDateTime.now());
                        expWarning.setState(0);
                        //记录道路
                        expWarning.setRoadId(roadInfo.getId());
                        expWarning.setOrientation(orientation);
                        // The warning's data time is set two seconds before the batch end time.
                        expWarning.setDataTime(endTime.minusSeconds(2));
                        expWarning.setEndTime(endTime);
                        // Lists the distinct segment names and tempIds of the counted cars,
                        // comma-separated.
                        String warningArea = slowCarTrackList.stream()
                                .map(CarTrack::getKName)
                                .distinct()
                                .collect(Collectors.joining(","));
                        String tempIds = slowCarTrackList.stream()
                                .map(CarTrack::getTempId)
                                .distinct()
                                .collect(Collectors.joining(","));
                        expWarning.setWarningArea(warningArea);
                        expWarning.setTempId(tempIds);
                        // Position and the direction name in the message come from the first
                        // counted car.
                        expWarning.setDistance(slowCarTrackList.get(0).getDistance());
                        expWarning.setLongitude(slowCarTrackList.get(0).getLongitude());
                        expWarning.setLatitude(slowCarTrackList.get(0).getLatitude());
                        // Speed is floored before storing, so 42.9 is stored as 42.0 and shown as
                        // 42 km/h.
                        expWarning.setSpeed((float) Math.floor(averageSpeed));
                        expWarning.setMessage(warningText + slowCarTrackList.get(0).getOrientationName() + warningArea + "速度" + expWarning.getSpeed().intValue() + "km/h");
                        expWarningMapper.insert(expWarning);
                        try {
                            warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            } else if (roadInfo.getRoadStatus() == 1 || roadInfo.getRoadStatus() == 2) {
                // In status 1 or 2 a passable hit only needs the average to reach slowSpeed, with
                // no minimum car count.
                if (averageSpeed >= slowSpeed) {
                    if (roadInfo.getPassableTime() == null) {
                        roadInfo.setPassableCount(1);
                    } else {
                        // Passable hits chain under the same 30-second wall-clock rule as
                        // congestion hits.
                        if ((LocalDateTime.now().minusSeconds(30)).isBefore(roadInfo.getPassableTime())) {
                            roadInfo.setPassableCount(roadInfo.getPassableCount() + 1);
                        } else {
                            roadInfo.setPassableCount(1);
                        }
                    }
                    roadInfo.setPassableTime(LocalDateTime.now());
                    log.error("第" + roadInfo.getPassableCount() + "通畅");
                    System.out.println();
                    // The eighth chained passable hit returns the road to status 3 and clears the
                    // congestion counters; no warning is sent when congestion clears.
                    if (roadInfo.getPassableCount() == 8) {
                        log.error("解除拥堵");
                        roadInfo.setRoadStatus(3);
                        roadInfo.setCongestionCount(0);
                        roadInfo.setCongestionTime(null);
                    }
                }
            }
        }
        // All roads of this direction, changed or not, are written back as one JSON string, which
        // the next call reads instead of the database.
        redisTemplate.opsForValue().set(orientation + "-slowRoad", JSONUtil.toJsonStr(roadInfoList));
    }
 
    /**
     * Returns true if the track falls inside any configured range: configValue is the start,
     * configValueExt the end, both inclusive, and configValueExt2 a direction where 0 means either
     * direction.
     */
    public boolean inFilterArea(CarTrack carTrack, List<SystemConfig> filterAreaList) {
        boolean isWithinRange = false;
        for (SystemConfig filterArea : filterAreaList) {
            int startDistance = Integer.parseInt(filterArea.getConfigValue());
            int endDistance = Integer.parseInt(filterArea.getConfigValueExt());
            int orientation = Integer.parseInt(filterArea.getConfigValueExt2());
            // With a row of 500, 800, 0 a track at 650 matches in any direction; with 500, 800, -1
            // it matches only when its orientation is -1.
            if (orientation == 0) {
                if (carTrack.getDistance() >= startDistance && carTrack.getDistance() <= endDistance) {
                    isWithinRange = true;
                }
            } else {
                if (carTrack.getDistance() >= startDistance && carTrack.getDistance() <= endDistance && carTrack.getOrientation() == orientation) {
                    isWithinRange = true;
                }
            }
        }
        // An empty filter list gives false, so no track is treated as filtered.
        return isWithinRange;
    }
}
