/*
 * Turns each batch of per-second vehicle detections into CarTrack records, sends them to the
 * display queues and to an external track endpoint, and runs stop, slow or over-speed, sudden
 * speed change, and multi-vehicle slow or congestion checks on them. processData builds records
 * with getCarTrack and hands them to trackManager. It then cuts the shared history down to the
 * last 35 seconds and calls the four checks once for each data item. The checks read thresholds
 * from the system config table and skip repeats by counting existing ExpWarning rows. They then
 * insert warnings and linked track rows and push them over the websocket. singleCarStop leaves the
 * final decision to an asynchronous model call in requestModel. Road congestion counters persist
 * in Redis between calls to multipleCarSlowCongestion.
 */
package com.zenrifen.service;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CarTrackV4ServiceImpl implements CarTrackV4Service {

    private static final Logger log = LoggerFactory.getLogger(CarTrackV4ServiceImpl.class);
    /**
     * Holds the latest raw request under "carTrackDTO" and, for each orientation, the road list
     * with its congestion counters under "<orientation>-slowRoad".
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
    @Resource
    private TrackManager trackManager;
    @Resource
    private DotDataMapper dotDataMapper;

    /**
     * Endpoint that receives the track rows of a stop candidate and answers with a JSON object
     * whose integer "result" is 1 when the stop is confirmed.
     */
    @Value("${custom-config.model-url}")
    private String modelUrl;
    /**
     * Endpoint that receives every display row of each batch as one JSON array.
     */
    @Value("${custom-config.track-url}")
    private String trackUrl;

    /**
     * Static client shared by all instances for track posts; model calls go through
     * HttpClientProvider instead.
     */
    private static final OkHttpClient client = new OkHttpClient();


    /**
     * Returns success as soon as the checks have run; the track post and the model calls finish
     * later on OkHttp threads, so their failures never reach the caller.
     */
    @Override
    public ResponseResult processData(CarTrackDTO carTrackDTO) {
        long start = System.currentTimeMillis();
        // A fixed key, so each batch overwrites the previous one and only the latest request is
        // kept.
        redisTemplate.opsForValue().set("carTrackDTO", JSON.toJSON(carTrackDTO));
        // Only the first row by configSort is read below, so at least one "orientation" row must
        // exist, or get(0) throws IndexOutOfBoundsException.
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "orientation").orderByAsc(SystemConfig::getConfigSort));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Type 1 marks sorted by id; getCarTrack passes them to GeoUtil to map a distance onto a
        // named mark and its coordinates.
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId));
        List<SystemConfig> filterAreaList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "filterArea"));
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());
        // When configValue equals configValueExt, orientations are shown as received; otherwise
        // they are negated, e.g. value 1 and ext -1 give false, so a track with orientation 1 is
        // displayed as -1.
        boolean switchValue = orientationValue == upDownValue;
        List<SystemConfig> carWidthConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "carWidth").orderByAsc(SystemConfig::getConfigSort));
        // Width threshold for the display type: with carWidth 2.5, an amp of 3.0 gives vehicleType
        // 2 and an amp of 2.0 gives 1.
        float carWidth = Float.parseFloat(carWidthConfigList.get(0).getConfigValue());
        List<CarTrackData> carTrackDataList = carTrackDTO.getList();
        List<CarTrack> carTrackList = new ArrayList<>();
        List<JSONObject> sendAllCarTrackList = new ArrayList<>();
        // Each item carries parallel lists indexed by vehicle; the size of carTempIdList drives
        // the loop, so every other list must be at least that long.
        for (CarTrackData carTrackData : carTrackDataList) {
            List<JSONObject> sendUpCarTrackList = new ArrayList<>();
            List<JSONObject> sendDownCarTrackList = new ArrayList<>();
            for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                CarTrack carTrack = getCarTrack(carTrackData, i, orientationConfigList, formatter, carKRoadList);
                carTrackList.add(carTrack);
                //返回给前端展示
                JSONObject jsonObject = new JSONObject();
                // Every track is stored with its raw orientation; only the display copy uses the
                // switched value.
                int realOrientation = switchValue ? carTrack.getOrientation() : -carTrack.getOrientation();
                jsonObject.set("orientation", realOrientation);
                jsonObject.set("latitude", carTrack.getLatitude());
                jsonObject.set("longitude", carTrack.getLongitude());
                jsonObject.set("distance", carTrack.getDistance());
                jsonObject.set("tempId", carTrack.getTempId());
                jsonObject.set("realKName", carTrack.getRealKName());
                jsonObject.set("speed", carTrack.getSpeed());
                jsonObject.set("dateTime", carTrack.getCurrentTimeStr());
                if (carTrack.getAmp() >= carWidth) {
                    jsonObject.set("vehicleType", 2);
                } else {
                    jsonObject.set("vehicleType", 1);
                }
                //上行 和下行分两个list
                if (realOrientation == 1) {
                    // Only a display orientation of exactly 1 counts as up; every other value,
                    // including 0, goes to the down list.
                    sendUpCarTrackList.add(jsonObject);
                } else {
                    sendDownCarTrackList.add(jsonObject);
                }
                // The same JSONObject also sits in the up or down list; the combined list feeds
                // the single track post below.
                sendAllCarTrackList.add(jsonObject);
            }

            // One queue entry per item and direction, as a JSON array string; empty lists are
            // skipped so consumers never see "[]".
            if (!sendUpCarTrackList.isEmpty()) {
                ScheduleTask.upCarTrackQueue.add(JSON.toJSONString(sendUpCarTrackList));
            }
            if (!sendDownCarTrackList.isEmpty()) {
                ScheduleTask.downCarTrackQueue.add(JSON.toJSONString(sendDownCarTrackList));
            }
        }
        //发送车辆轨迹
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        // The body covers all items of the batch; an empty batch still posts an empty JSON array.
        RequestBody body = RequestBody.create(JSON.toJSONString(sendAllCarTrackList), mediaType);
        Request request = new Request.Builder()
                .url(trackUrl)
                .post(body)
                .build();
        // enqueue returns at once; onResponse closes the response in finally so the pooled
        // connection is released even when the status is not 2xx.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    if (!response.isSuccessful()) {
                        System.out.println("轨迹发送失败: " + response.code());
                    }
                } finally {
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are only printed; the batch is not retried and processing
                // continues.
                System.out.println("轨迹发送错误");
            }
        });
        // Must run before getRecentTracks so the history read below already holds the current
        // batch.
        trackManager.addTrack(carTrackList, carTrackDTO.getEndTime());
        //只需要35秒内的数据 先处理一下
        List<CarTrack> tempCarTrackList = new ArrayList<>();
        for (CarTrack recentTrack : trackManager.getRecentTracks()) {
            // isAfter is strict: with endTime 10:00:35, a track at 10:00:00 is dropped and one at
            // 10:00:01 is kept, so at most 35 whole seconds remain.
            if (recentTrack.getCurrentTime().isAfter(carTrackDTO.getEndTime().minusSeconds(35))) {
                tempCarTrackList.add(recentTrack);
            }
        }
        // Marks the start of the warning phase for the timing line printed at the end.
        long warningStart = System.currentTimeMillis();
        for (CarTrackData carTrackData : carTrackDataList) {

            // Orientation comes from the first entry of each item; an item with no vehicles is
            // skipped. The checks run once per item, so two items with the same orientation run
            // them twice, and every run advances the road counters.
            if (carTrackData.getCarTempIdList().isEmpty()) {
                continue; // 过滤空数据
            }
            int orientation = carTrackData.getOrientationList().get(0);
            // The stop, slow and speed-change checks look through the 35-second window, while the
            // multi-vehicle check sees only the tracks of the current batch.
            singleCarStop(carTrackDTO.getEndTime(), orientation, filterAreaList, tempCarTrackList);
            singleCarSlow(carTrackDTO.getEndTime(), orientation, filterAreaList, tempCarTrackList, carTrackList);
            speedChange(carTrackDTO.getEndTime(), orientation, filterAreaList, tempCarTrackList, carTrackList);
            multipleCarSlowCongestion(carTrackDTO.getEndTime(), orientation, filterAreaList, carTrackList);
        }
        long end = System.currentTimeMillis();
        String nowStr = LocalDateTime.now().format(formatter);
        // Prints the track count, total and warning-phase time, the size of the 35-second window,
        // and the data end time against the wall clock.
        System.out.println("V4处理数据 " + carTrackList.size() + " 总耗时 = " + (end - start)
                + " 预警耗时 = " + (end - warningStart) + " 逻辑数据 = " + tempCarTrackList.size()
                + " 数据结束时间 = " + carTrackDTO.getEndTime().format(formatter) + " 当前时间 = " + nowStr);
        return ResponseResult.success();
    }

    /**
     * Builds the record for vehicle i by reading index i of every parallel list in the item; each
     * call gets a fresh UUID as its id.
     */
    @Override
    public CarTrack getCarTrack(CarTrackData carTrackData, int i, List<SystemConfig>
            orientationConfigList, DateTimeFormatter formatter, List<CarKRoad> carKRoadList) {
        CarTrack carTrack = new CarTrack();
        carTrack.setId(UUIDUtil.uuid());

        // 计算速度：乘以 3.6 , 转换单位为 km/h 取绝对值
        float speed = (float) Math.abs(carTrackData.getSpeedList().get(i) * 3.6);
        // Going through Float.toString rounds the printed decimal rather than the binary float,
        // e.g. 45.125 becomes 45.13 with HALF_UP.
        BigDecimal bd = new BigDecimal(Float.toString(speed));
        carTrack.setSpeed(bd.setScale(2, RoundingMode.HALF_UP).floatValue());

        // Distances are stored unsigned, and road lookups, filter areas and warnings all compare
        // against this absolute value.
        carTrack.setDistance(Math.abs(carTrackData.getDistanceList().get(i)));
        carTrack.setOrientation(carTrackData.getOrientationList().get(i));
        // The loop does not break, so the last config whose value matches wins; with no match,
        // orientationName stays unset and later warning messages carry "null".
        for (SystemConfig systemConfig : orientationConfigList) {
            if (Integer.parseInt(systemConfig.getConfigValue()) == carTrackData.getOrientationList().get(i)) {
                carTrack.setOrientationName(systemConfig.getConfigName());
            }
        }

        carTrack.setCurrentTime(carTrackData.getTime());
        carTrack.setCurrentTimeStr(carTrackData.getTime().format(formatter));
        carTrack.setCreateTime(LocalDateTime.now());

        // Name, display name and coordinates come from the mark found for the distance, not from
        // the raw data, and the result is dereferenced, so a mark must be returned.
        CarKRoad carKRoad = GeoUtil.getCarKRoadByDistance(carTrack.getDistance(), carKRoadList);
        carTrack.setKName(carKRoad.getKName());
        carTrack.setRealKName(carKRoad.getRealKName());
        carTrack.setLatitude(carKRoad.getLat());
        carTrack.setLongitude(carKRoad.getLng());
        // The remaining fields copy index i of their lists unchanged; extendedTag is the one the
        // warning checks filter on.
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

    /**
     * Candidates are the vehicles seen exactly 17 seconds before endTime. For each one the method
     * builds three time windows and skips it if any record in the last six seconds has extendedTag
     * 0. It also needs at least six records in the middle window and a large enough speed drop
     * there, with enough extendedTag 0 runs. Then come the repeat checks, and the chosen window
     * goes to the model.
     */
    @Override
    public void singleCarStop(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> carTrackList) {
        // selectOne expects exactly one row of this config type; a missing row leaves systemConfig
        // null, and parsing it then throws.
        SystemConfig systemConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "singleStopSpeed"));
        int stopSpeed = Integer.parseInt(systemConfig.getConfigValue());
        SystemConfig singleStopRateConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "singleStopRate"));
        float singleStopRate = Float.parseFloat(singleStopRateConfig.getConfigValue());
        // Type 2 road sections by roadSort, used only to find the section that holds the stop
        // point.
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));

        // 取17秒前出现的车辆
        Set<String> tempIdSet = new HashSet<>();
        for (CarTrack carTrack : carTrackList) {
            // equals needs an exact timestamp match, so tracks must sit on the same whole seconds
            // as endTime: with endTime 10:00:30 only records at 10:00:13 qualify.
            if (carTrack.getOrientation() == orientation && carTrack.getCurrentTime().equals(endTime.minusSeconds(17))) {
                tempIdSet.add(carTrack.getTempId());
            }
        }
        //大循环
        for (String tempId : tempIdSet) {
            List<CarTrack> twelveSecondsCarTrackList = new ArrayList<>();
            List<CarTrack> lastSixSecondsCarTrackList = new ArrayList<>();
            List<CarTrack> twentyFourCarTrackList = new ArrayList<>();
            // With whole-second data and endTime 10:00:30, the 24-second window spans 10:00:07 to
            // 10:00:30, the middle window 10:00:13 to 10:00:24 and the last six seconds 10:00:25
            // to 10:00:30.
            for (int i = 0; i < carTrackList.size(); i++) {
                CarTrack tempCarTrack = carTrackList.get(i);
                if (tempCarTrack.getOrientation() == orientation && tempId.equals(tempCarTrack.getTempId())) {
                    if (tempCarTrack.getCurrentTime().isBefore(endTime.plusSeconds(1))
                            && tempCarTrack.getCurrentTime().isAfter(endTime.minusSeconds(24))) {
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                    if (tempCarTrack.getCurrentTime().isBefore(endTime.minusSeconds(5))
                            && tempCarTrack.getCurrentTime().isAfter(endTime.minusSeconds(18))) {
                        twelveSecondsCarTrackList.add(tempCarTrack);
                    }
                    if (tempCarTrack.getCurrentTime().isAfter(endTime.minusSeconds(6))
                            && tempCarTrack.getCurrentTime().isBefore(endTime.plusSeconds(1))) {
                        lastSixSecondsCarTrackList.add(tempCarTrack);
                    }
                }
            }
            // 按时间排序
            twentyFourCarTrackList.sort(Comparator.comparing(CarTrack::getCurrentTime));

            int trackCount = 0;
            for (int i = 0; i < lastSixSecondsCarTrackList.size(); i++) {
                CarTrack tempCarTrack = lastSixSecondsCarTrackList.get(i);
                if (tempCarTrack.getExtendedTag() == 0) {
                    trackCount++;
                }
            }

            // A record with extendedTag 0 in the last six seconds, or fewer than six middle-window
            // records, ends the check for this vehicle.
            if (trackCount > 0 || twelveSecondsCarTrackList.size() < 6) {
                continue;
            }
            //首速
            CarTrack happenedCarTrack = twelveSecondsCarTrackList.get(twelveSecondsCarTrackList.size() - 1);
            // Start speed is the mean of the first three middle-window records; the list has at
            // least six here, so the default is never used.
            double avgSpeedFirst = twelveSecondsCarTrackList.stream().limit(3).map(CarTrack::getSpeed).mapToDouble(Float::doubleValue).average().orElse(0.0);
            float endSpeed = happenedCarTrack.getSpeed();
            // Needs endSpeed below stopSpeed and a relative drop of at least singleStopRate: a
            // start of 60 and an end of 10 give 0.83, which passes a rate of 0.7. A start and an
            // end of 0 give NaN, and the rate clause does not skip.
            if (endSpeed >= stopSpeed || ((avgSpeedFirst - endSpeed) / avgSpeedFirst) < singleStopRate) {
                continue;
            }
            // 找出所有 ExtendedTag 为 0 的连续序列
            List<int[]> validSegments = new ArrayList<>();
            int start = -1;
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

            // 判断条件是否满足
            boolean found = false;

            // One run of five or more extendedTag 0 records is enough on its own.
            for (int[] segment : validSegments) {
                int len = segment[1] - segment[0] + 1;
                if (len >= 5) {
                    found = true;
                    break;
                }
            }

            // Otherwise two separate runs must satisfy one of the length pairs: 3 and 2, or 4 and
            // 1, in either order. The example runs of length 2 and 3 pass.
            for (int i = 0; i < validSegments.size(); i++) {
                int len1 = validSegments.get(i)[1] - validSegments.get(i)[0] + 1;

                for (int j = i + 1; j < validSegments.size(); j++) {
                    int len2 = validSegments.get(j)[1] - validSegments.get(j)[0] + 1;
                    if (validSegments.get(j)[0] > validSegments.get(i)[1]) { // 非重叠判断
                        if ((len1 >= 3 && len2 >= 2) || (len1 >= 4 && len2 >= 1) ||
                                (len2 >= 3 && len1 >= 2) || (len2 >= 4 && len1 >= 1)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }

            if (!found) {
                continue;
            }

            //所在路段10分钟内已有多车缓行/拥堵预警则跳过
            RoadInfo currentRoad = null;
            // Start is exclusive and end is inclusive, and the loop does not break, so the last
            // matching section in roadSort order wins; with no match, currentRoad stays null and
            // the road check is skipped.
            for (RoadInfo roadInfo : roadInfoList) {
                if (happenedCarTrack.getDistance() > roadInfo.getStartDistance() &&
                        happenedCarTrack.getDistance() <= roadInfo.getEndDistance()) {
                    currentRoad = roadInfo;
                }
            }
            if (currentRoad != null) {
                // A type 3 or 4 warning (from multipleCarSlowCongestion) on the same section and
                // orientation in the last 10 minutes of data time blocks this stop warning.
                long multipleExpWarningCount = expWarningMapper.selectCount(Wrappers.<ExpWarning>lambdaQuery()
                        .ge(ExpWarning::getDataTime, endTime.minusMinutes(10))
                        .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                        .eq(ExpWarning::getRoadId, currentRoad.getId())
                        .in(ExpWarning::getType, Arrays.asList(3, 4)));
                if (multipleExpWarningCount > 0) {
                    continue;
                }
            }

            //先1分钟检查是否重复预警
            long stopExpWarningCount = expWarningMapper.selectCount(Wrappers.<ExpWarning>lambdaQuery()
                    .ge(ExpWarning::getDataTime, endTime.minusMinutes(1))
                    .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                    .eq(ExpWarning::getFix, 0)
                    .eq(ExpWarning::getType, 1)
                    .eq(ExpWarning::getTempId, tempId));
            if (stopExpWarningCount > 0) {
                continue;
            }

            //大吃小逻辑 横向偏移超过30时 只取偏移之后的轨迹再判定一次
            boolean offset = false;
            LocalDateTime offsetTime = null;
            // A gap of more than 30 between one record's endx and the next record's startx marks a
            // jump; only the first jump found is used.
            for (int i = 0; i < twelveSecondsCarTrackList.size() - 1; i++) {
                CarTrack current = twelveSecondsCarTrackList.get(i);
                CarTrack next = twelveSecondsCarTrackList.get(i + 1);
                int absDifference = Math.abs(next.getStartx() - current.getEndx());
                if (absDifference > 30) {
                    offset = true;
                    offsetTime = current.getCurrentTime();
                    break;
                }
            }
            if (offset) {
                List<CarTrack> sendCarTrackList = new ArrayList<>();
                for (CarTrack carTrack : twelveSecondsCarTrackList) {
                    // The strict isAfter keeps the records after the one before the jump: a jump
                    // between indexes 7 and 8 leaves indexes 8 to 11, four records, which is too
                    // few to send.
                    if (carTrack.getCurrentTime().isAfter(offsetTime)) {
                        sendCarTrackList.add(carTrack);
                    }
                }
                if (sendCarTrackList.size() > 4) {
                    requestModel(sendCarTrackList, currentRoad, happenedCarTrack, endTime, filterAreaList);
                }
            } else {
                // With no jump, the full sorted 24-second window is sent instead of the middle
                // window.
                requestModel(twentyFourCarTrackList, currentRoad, happenedCarTrack, endTime, filterAreaList);
            }
        }

    }

    /**
     * 模型判定
     */
    public void requestModel(List<CarTrack> allCarTrackList, RoadInfo currentRoad, CarTrack happenedCarTrack, LocalDateTime endTime, List<SystemConfig> filterAreaList) {
        // Each track becomes one flat JSON object; the display name is sent under "kName" and the
        // time as the formatted string.
        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (CarTrack sendCarTrack : allCarTrackList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orientation", sendCarTrack.getOrientation());
            jsonObject.put("startx", sendCarTrack.getStartx());
            jsonObject.put("endx", sendCarTrack.getEndx());
            jsonObject.put("speed", sendCarTrack.getSpeed());
            jsonObject.put("tempId", sendCarTrack.getTempId());
            jsonObject.put("time", sendCarTrack.getCurrentTimeStr());
            jsonObject.put("distance", sendCarTrack.getDistance());
            jsonObject.put("kName", sendCarTrack.getRealKName());
            jsonObjectList.add(jsonObject);
        }
        // 23条时按最后一条的位移补齐一条
        if (jsonObjectList.size() == 23) {
            CarTrack tempCarTrack = allCarTrackList.get(allCarTrackList.size() - 1);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orientation", tempCarTrack.getOrientation());
            jsonObject.put("startx", tempCarTrack.getEndx());
            jsonObject.put("endx", tempCarTrack.getEndx() + (tempCarTrack.getEndx() - tempCarTrack.getStartx()));
            jsonObject.put("speed", tempCarTrack.getSpeed());
            jsonObject.put("tempId", tempCarTrack.getTempId());
            jsonObject.put("time", tempCarTrack.getCurrentTimeStr());
            jsonObject.put("distance", tempCarTrack.getDistance());
            jsonObject.put("kName", tempCarTrack.getRealKName());
            jsonObjectList.add(jsonObject);
        }

        // The create overload takes the media type first; the call is asynchronous, so everything
        // below runs on an OkHttp thread after requestModel has returned.
        RequestBody requestBody = RequestBody.create(MediaType.get("application/json;charset=utf-8"),
                JSONUtil.toJsonStr(jsonObjectList));
        Request request = new Request.Builder().url(modelUrl).post(requestBody).build();
        HttpClientProvider.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("模型接口调用失败");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // body().string() reads and closes the body; the reply must hold an integer
                    // "result", and only 1 creates a warning.
                    JSONObject jsonObject = JSONUtil.parseObj(response.body().string());
                    int result = jsonObject.getInt("result");
                    if (result == 1) {
                        System.out.println("判定通过tempId = " + jsonObjectList.get(0).getStr("tempId"));
                        ExpWarning expWarning = new ExpWarning();
                        expWarning.setType(1);
                        // The message takes orientation name, place and speed from the stop point
                        // rather than from the window average.
                        expWarning.setMessage("[单车停车预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + happenedCarTrack.getSpeed().intValue() + "km/h");
                        expWarning.setWarningArea(happenedCarTrack.getRealKName());
                        expWarning.setTempId(happenedCarTrack.getTempId());
                        expWarning.setOrientation(happenedCarTrack.getOrientation());
                        expWarning.setSpeed(happenedCarTrack.getSpeed());
                        expWarning.setLongitude(happenedCarTrack.getLongitude());
                        expWarning.setLatitude(happenedCarTrack.getLatitude());
                        if (currentRoad != null) {
                            expWarning.setRoadId(currentRoad.getId());
                        }
                        expWarning.setDataTime(happenedCarTrack.getCurrentTime());
                        expWarning.setEndTime(endTime);
                        expWarning.setState(0);
                        expWarning.setDistance(happenedCarTrack.getDistance());
                        expWarning.setCreateTime(LocalDateTime.now());

                        // Inside a filter area the warning is stored already upgraded and is
                        // neither pushed nor logged to DotData; outside, the sent payload and its
                        // result are kept in DotData.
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
                        // The track rows below read expWarning.getId(), so the warning must be
                        // inserted first.
                        expWarningMapper.insert(expWarning);
                        //轨迹关联预警id
                        allCarTrackList.sort(Comparator.comparing(CarTrack::getCurrentTime));
                        for (CarTrack carTrack : allCarTrackList) {
                            carTrack.setTrackId(null);
                            carTrack.setExpWarningId(expWarning.getId());
                            carTrackMapper.insert(carTrack);
                        }
                        //向前端发送信息
                        try {
                            // Only warnings outside filter areas are pushed; a send failure is
                            // rethrown as RuntimeException on the callback thread.
                            if (expWarning.getUpgrade() == 0) {
                                warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                        // Looks for type 1 warnings in the same direction within 80 seconds and
                        // 150 distance units of the stop point; the one just inserted is among
                        // them, so a size above one means a neighbour exists.
                        List<ExpWarning> expWarningList = expWarningMapper.selectList(
                                Wrappers.<ExpWarning>lambdaQuery()
                                        .ge(ExpWarning::getDataTime, endTime.minusSeconds(80))
                                        .le(ExpWarning::getDataTime, endTime.plusSeconds(80))
                                        .ge(ExpWarning::getDistance, happenedCarTrack.getDistance() - 150)
                                        .le(ExpWarning::getDistance, happenedCarTrack.getDistance() + 150)
                                        .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                                        .eq(ExpWarning::getType, 1)
                        );
                        if (expWarningList.size() > 1) {
                            //单车升级多车
                            for (ExpWarning warning : expWarningList) {
                                // Every single-vehicle warning in the group is marked upgraded,
                                // and its DotData rows are deleted when created within 30 seconds
                                // of its endTime and holding its tempId.
                                warning.setUpgrade(1);
                                expWarningMapper.updateById(warning);
                                //删除dot_data数据
                                List<DotData> dotDataList = dotDataMapper.selectList(Wrappers.<DotData>lambdaQuery()
                                        .ge(DotData::getCreateTime, warning.getEndTime().minusSeconds(30))
                                        .le(DotData::getCreateTime, warning.getEndTime().plusSeconds(30))
                                        .like(DotData::getValueStr, "%" + warning.getTempId() + "%"));
                                dotDataList.forEach(dotData -> dotDataMapper.deleteById(dotData));
                            }
                            //多车预警逻辑
                            List<ExpWarning> multipleList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                                    .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                                    .ge(ExpWarning::getEndTime, endTime.minusSeconds(90))
                                    .le(ExpWarning::getEndTime, endTime.plusSeconds(90))
                                    .eq(ExpWarning::getType, 2)
                                    .ge(ExpWarning::getDistance, happenedCarTrack.getDistance() - 300)
                                    .le(ExpWarning::getDistance, happenedCarTrack.getDistance() + 300)
                            );
                            String tempIdsAsString = expWarningList.stream().map(ExpWarning::getTempId).collect(Collectors.joining(", "));
                            String kNameString = expWarningList.stream().map(ExpWarning::getWarningArea).collect(Collectors.joining(", "));
                            // The group position is the rounded mean distance, e.g. 1200 and 1251
                            // give 1225.5, which rounds to 1226.
                            Integer averageDistance = (int) Math.round(expWarningList.stream().mapToInt(ExpWarning::getDistance).average().orElse(0.0));
                            ExpWarning multipleExpWarning;
                            if (!multipleList.isEmpty()) {
                                // The first match is updated in place; its latitude, dataTime,
                                // createTime and state keep their stored values.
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
                                // 判断是否在过滤区域
                                happenedCarTrack.setDistance(averageDistance);
                                if (inFilterArea(happenedCarTrack, filterAreaList)) {
                                    multipleExpWarning.setUpgrade(1);
                                } else {
                                    multipleExpWarning.setUpgrade(0);
                                }
                                expWarningMapper.updateById(multipleExpWarning);
                            } else {
                                // A new group warning takes both createTime and dataTime from the
                                // wall clock, not from the track data.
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
                                multipleExpWarning.setDataTime(LocalDateTime.now());
                                multipleExpWarning.setDistance(averageDistance);
                                multipleExpWarning.setState(0);
                                // 判断是否在过滤区域
                                happenedCarTrack.setDistance(averageDistance);
                                if (inFilterArea(happenedCarTrack, filterAreaList)) {
                                    multipleExpWarning.setUpgrade(1);
                                } else {
                                    multipleExpWarning.setUpgrade(0);
                                }
                                expWarningMapper.insert(multipleExpWarning);
                            }
                            //向前端发送信息
                            try {
                                // The push decision reads the single-vehicle warning's upgrade
                                // flag, so the group warning is sent only when the triggering stop
                                // lies outside every filter area.
                                if (expWarning.getUpgrade() == 0) {
                                    warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(multipleExpWarning));
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                    } else {
                        // Any result other than 1 only logs the payload and result to DotData.
                        DotData dotData = new DotData();
                        dotData.setValueStr(JSONUtil.toJsonStr(jsonObjectList));
                        dotData.setResult(result);
                        dotData.setCreateTime(LocalDateTime.now());
                        dotDataMapper.insert(dotData);
                        System.out.println("未通过模型判定tempId = " + jsonObjectList.get(0).getStr("tempId"));
                    }
                } else {
                    // A non-2xx reply is printed and closed without retry, and no warning is
                    // created.
                    System.out.println("模型调用失败" + response);
                    response.close();
                }
            }
        });
    }

    /**
     * Takes the vehicles of the current batch in this orientation and, for each one, needs at
     * least 30 extendedTag 0 records in the last 35 seconds. A mean speed below singleSlowSpeed
     * gives type 5, and one above singleOverSpeed gives type 11. Repeat checks follow, then
     * storage and push.
     */
    public void singleCarSlow(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> allCarTrackList, List<CarTrack> currentCarTrackList) {
        SystemConfig systemConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "singleSlowSpeed"));
        SystemConfig overConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "singleOverSpeed"));
        int slowSpeed = Integer.parseInt(systemConfig.getConfigValue());
        int overSpeed = Integer.parseInt(overConfig.getConfigValue());
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));
        // Only vehicles in the current batch are candidates, though their history comes from the
        // 35-second window.
        Set<String> tempIdSet = currentCarTrackList.stream().filter(carTrack -> carTrack.getOrientation() == orientation).map(CarTrack::getTempId).collect(Collectors.toSet());
        //大循环
        for (String tempId : tempIdSet) {
            // cloneByStream deep-copies the records through serialization, so the warning id and
            // trackId set below do not change the records held by trackManager.
            List<CarTrack> clonedList = ObjectUtil.cloneByStream(allCarTrackList.stream()
                    .filter(carTrack -> carTrack.getTempId().equals(tempId))
                    .filter(carTrack -> carTrack.getOrientation() == orientation)
                    .filter(carTrack -> carTrack.getExtendedTag() == 0)
                    .filter(carTrack -> carTrack.getCurrentTime().isAfter(endTime.minusSeconds(35)))
                    .sorted(Comparator.comparing(CarTrack::getCurrentTime))
                    .collect(Collectors.toList()));
            // With one record per second the window holds at most 35, so a vehicle needs at least
            // 30 seconds of extendedTag 0 data.
            if (clonedList.size() < 30) {
                continue;
            }

            ExpWarning expWarning = new ExpWarning();
            CarTrack happenedCarTrack = clonedList.get(clonedList.size() - 1);
            // The mean covers every record in the window, e.g. 30 records averaging 18.4 km/h
            // against a slowSpeed of 20 give type 5.
            float averageSpeed = (float) clonedList.stream().mapToDouble(CarTrack::getSpeed).average().orElse(0.0);
            if (averageSpeed < slowSpeed || averageSpeed > overSpeed) {
                if (averageSpeed < slowSpeed) {
                    expWarning.setType(5);
                    expWarning.setMessage("[单车慢速预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + (int) averageSpeed + "km/h");
                }
                // If slowSpeed were above overSpeed both branches could match, and type 11 would
                // win because it is set last.
                if (averageSpeed > overSpeed) {
                    expWarning.setType(11);
                    expWarning.setMessage("[超速预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + (int) averageSpeed + "km/h");
                }

                //所在路段20分钟内已有多车缓行/拥堵预警则跳过
                RoadInfo currentRoad = null;
                for (RoadInfo roadInfo : roadInfoList) {
                    if (happenedCarTrack.getDistance() > roadInfo.getStartDistance() &&
                            happenedCarTrack.getDistance() <= roadInfo.getEndDistance()) {
                        currentRoad = roadInfo;
                    }
                }
                if (currentRoad != null) {
                    // The window here is 20 minutes of data time, against 10 minutes in
                    // singleCarStop.
                    long multipleExpWarningCount = expWarningMapper.selectCount(Wrappers.<ExpWarning>lambdaQuery()
                            .ge(ExpWarning::getDataTime, endTime.minusMinutes(20))
                            .eq(ExpWarning::getRoadId, currentRoad.getId())
                            .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                            .in(ExpWarning::getType, Arrays.asList(3, 4)));
                    if (multipleExpWarningCount > 0) {
                        continue;
                    }
                }

                // 1分钟检查是否时间内重复预警
                long expWarningCount = expWarningMapper.selectCount(Wrappers.<ExpWarning>lambdaQuery()
                        .ge(ExpWarning::getDataTime, endTime.minusMinutes(1))
                        .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                        .eq(ExpWarning::getTempId, happenedCarTrack.getTempId())
                        .eq(ExpWarning::getType, expWarning.getType()));
                if (expWarningCount > 0) {
                    continue;
                }
                // Inside a filter area nothing is stored or pushed, and nothing is logged either.
                if (!inFilterArea(happenedCarTrack, filterAreaList)) {
                    expWarning.setTempId(happenedCarTrack.getTempId());
                    expWarning.setWarningArea(happenedCarTrack.getRealKName());
                    expWarning.setOrientation(happenedCarTrack.getOrientation());
                    expWarning.setDistance(happenedCarTrack.getDistance());
                    expWarning.setSpeed(averageSpeed);
                    expWarning.setLongitude(happenedCarTrack.getLongitude());
                    if (currentRoad != null) {
                        expWarning.setRoadId(currentRoad.getId());
                    }
                    expWarning.setLatitude(happenedCarTrack.getLatitude());
                    expWarning.setDataTime(happenedCarTrack.getCurrentTime());
                    expWarning.setEndTime(endTime);
                    expWarning.setCreateTime(LocalDateTime.now());
                    expWarning.setState(0);
                    // 保存数据库
                    expWarningMapper.insert(expWarning);
                    for (CarTrack tempCarTrack : clonedList) {
                        tempCarTrack.setExpWarningId(expWarning.getId());
                        tempCarTrack.setTrackId(null);
                        carTrackMapper.insert(tempCarTrack);
                    }
                    //向前端发送信息
                    try {
                        // Every stored warning is pushed; a send failure is rethrown as
                        // RuntimeException and stops the remaining vehicles and checks of this
                        // call.
                        warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Looks only at extendedTag 0 records newer than four seconds before endTime and needs exactly
     * four of them. The first and last speeds must then differ by more than 50 km/h. Warnings get
     * no roadId.
     */
    public void speedChange(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> allCarTrackList, List<CarTrack> currentCarTrackList) {
        Set<String> tempIdSet = currentCarTrackList.stream().filter(carTrack -> carTrack.getOrientation() == orientation).map(CarTrack::getTempId).collect(Collectors.toSet());
        //大循环
        for (String tempId : tempIdSet) {
            List<CarTrack> clonedList = ObjectUtil.cloneByStream(allCarTrackList.stream()
                    .filter(carTrack -> carTrack.getTempId().equals(tempId))
                    .filter(carTrack -> carTrack.getOrientation() == orientation)
                    .filter(carTrack -> carTrack.getExtendedTag() == 0)
                    .filter(carTrack -> carTrack.getCurrentTime().isAfter(endTime.minusSeconds(4)))
                    .sorted(Comparator.comparing(CarTrack::getCurrentTime))
                    .collect(Collectors.toList()));
            // E.g. speeds 80 and 25 differ by 55 and pass; a vehicle with only three records in
            // the window is skipped.
            if (clonedList.size() == 4 && Math.abs(clonedList.get(0).getSpeed() - clonedList.get(3).getSpeed()) > 50) {
                CarTrack happenedCarTrack = clonedList.get(clonedList.size() - 1);
                // 1分钟检查是否时间内重复预警
                long expWarningCount = expWarningMapper.selectCount(Wrappers.<ExpWarning>lambdaQuery()
                        .ge(ExpWarning::getDataTime, endTime.minusMinutes(1))
                        .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                        .eq(ExpWarning::getTempId, happenedCarTrack.getTempId())
                        .in(ExpWarning::getType, Arrays.asList(9, 10)));
                if (expWarningCount > 0) {
                    continue;
                }
                if (!inFilterArea(happenedCarTrack, filterAreaList)) {
                    ExpWarning expWarning = new ExpWarning();
                    // A difference above 50 rules out equality, so exactly one branch sets the
                    // type: a drop gives 10 and a rise gives 9.
                    if (clonedList.get(0).getSpeed() > clonedList.get(3).getSpeed()) {
                        expWarning.setType(10);
                        expWarning.setMessage("[急减速预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + clonedList.get(3).getSpeed().intValue() + "km/h");
                    }
                    if (clonedList.get(0).getSpeed() <= clonedList.get(3).getSpeed()) {
                        expWarning.setType(9);
                        expWarning.setMessage("[急加速预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + clonedList.get(3).getSpeed().intValue() + "km/h");
                    }
                    expWarning.setTempId(happenedCarTrack.getTempId());
                    expWarning.setWarningArea(happenedCarTrack.getRealKName());
                    expWarning.setOrientation(happenedCarTrack.getOrientation());
                    expWarning.setDistance(happenedCarTrack.getDistance());
                    // The stored speed is the last record's, not an average, though the message
                    // calls it the average speed.
                    expWarning.setSpeed(clonedList.get(3).getSpeed());
                    expWarning.setLongitude(happenedCarTrack.getLongitude());
                    expWarning.setLatitude(happenedCarTrack.getLatitude());
                    expWarning.setDataTime(happenedCarTrack.getCurrentTime());
                    expWarning.setEndTime(endTime);
                    expWarning.setCreateTime(LocalDateTime.now());
                    expWarning.setState(0);
                    // 保存数据库
                    expWarningMapper.insert(expWarning);
                    for (CarTrack tempCarTrack : clonedList) {
                        tempCarTrack.setExpWarningId(expWarning.getId());
                        tempCarTrack.setTrackId(null);
                        carTrackMapper.insert(tempCarTrack);
                    }
                    //向前端发送信息
                    try {
                        warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * 多车慢速拥挤预警
     */
    public void multipleCarSlowCongestion(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> carTrackList) {
        // These defaults apply when a config row is missing; the whole config table is scanned,
        // and a later row of the same type overrides an earlier one.
        int slowSpeed = 45;
        int slowCarCount = 10;
        int congestionSpeed = 40;
        List<SystemConfig> systemConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery());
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
        //优先从redis中获取数据 没有再从数据库中查询
        Object slowRoadListObject = redisTemplate.opsForValue().get(orientation + "-slowRoad");
        List<RoadInfo> roadInfoList;
        if (slowRoadListObject == null) {
            roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery()
                    .eq(RoadInfo::getType, 2)
                    .orderByAsc(RoadInfo::getRoadSort));
        } else {
            roadInfoList = JSONUtil.toList(slowRoadListObject.toString(), RoadInfo.class);
        }
        //只取最近一秒内当前方向的数据
        List<CarTrack> tempTrackList = new ArrayList<>();
        // isAfter on endTime minus one second keeps, for whole-second data, only records at
        // endTime; records later than endTime are kept too.
        for (CarTrack recentTrack : carTrackList) {
            if (recentTrack.getCurrentTime().isAfter(endTime.minusSeconds(1)) && recentTrack.getOrientation() == orientation) {
                tempTrackList.add(recentTrack);
            }
        }
        //遍历每个路段信息 去查找满足当前路段的
        for (RoadInfo roadInfo : roadInfoList) {
            List<CarTrack> slowCarTrackList = new ArrayList<>();
            for (CarTrack carTrack : tempTrackList) {
                // Bounds are inclusive at both ends here, records with extendedTag 1 are left out,
                // and vehicles in filter areas do not count.
                if (carTrack.getExtendedTag() != 1 && carTrack.getDistance() >= roadInfo.getStartDistance() && carTrack.getDistance() <= roadInfo.getEndDistance()) {
                    if (!inFilterArea(carTrack, filterAreaList)) {
                        slowCarTrackList.add(carTrack);
                    }
                }
            }
            // An empty section averages 0.0.
            float averageSpeed = (float) slowCarTrackList.stream().mapToDouble(CarTrack::getSpeed).average().orElse(0.0);
            // Status 3 means the section is watched for slowdowns; statuses 1 and 2 mean it is
            // watched for recovery.
            if (roadInfo.getRoadStatus() == 3) {
                //检查平均值
                if (slowCarTrackList.size() >= slowCarCount && averageSpeed < slowSpeed) {
                    if (roadInfo.getCongestionTime() == null) {
                        roadInfo.setCongestionCount(1);
                    } else {
                        if (LocalDateTime.now().minusSeconds(30).isBefore(roadInfo.getCongestionTime())) {
                            roadInfo.setCongestionCount(roadInfo.getCongestionCount() + 1);
                        } else {
                            roadInfo.setCongestionCount(1);
                        }
                    }
                    roadInfo.setCongestionTime(LocalDateTime.now());
                    log.error(roadInfo.getRoadName() + "第" + roadInfo.getCongestionCount() + "拥堵");
                    System.out.println();
                    // The warning fires only when the counter reaches exactly 8, e.g. eight hits
                    // each within 30 seconds of the last; the status then changes, so this branch
                    // is not entered again until recovery.
                    if (roadInfo.getCongestionCount() == 8) {
                        log.error(roadInfo.getRoadName() + "产生拥堵");
                        System.out.println();
                        ExpWarning expWarning = new ExpWarning();
                        String warningText = "";
                        // Clearing the recovery counter means the eight recovery hits are counted
                        // from zero once the section is marked slow or congested.
                        roadInfo.setPassableCount(0);
                        roadInfo.setPassableTime(null);
                        // With the default thresholds of 45 and 40, a mean of 35 gives congestion
                        // (status 1, type 4) and 42 gives slow traffic (status 2, type 3).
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
                        expWarning.setRoadId(roadInfo.getId());
                        expWarning.setOrientation(orientation);
                        // The data time is set two seconds before the batch end.
                        expWarning.setDataTime(endTime.minusSeconds(2));
                        expWarning.setEndTime(endTime);
                        // Lists each distinct mark name and vehicle id of the slow vehicles,
                        // joined by commas.
                        String warningArea = slowCarTrackList.stream().map(CarTrack::getKName).distinct().collect(Collectors.joining(","));
                        String tempIds = slowCarTrackList.stream().map(CarTrack::getTempId).distinct().collect(Collectors.joining(","));
                        expWarning.setWarningArea(warningArea);
                        expWarning.setTempId(tempIds);
                        // The first slow record supplies the position; the list is non-empty here
                        // as long as slowCarCount is at least 1.
                        expWarning.setDistance(slowCarTrackList.get(0).getDistance());
                        expWarning.setLongitude(slowCarTrackList.get(0).getLongitude());
                        expWarning.setLatitude(slowCarTrackList.get(0).getLatitude());
                        // The speed is floored, so 39.9 is stored and shown as 39.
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
                //检查通畅
                if (averageSpeed >= slowSpeed) {
                    if (roadInfo.getPassableTime() == null) {
                        roadInfo.setPassableCount(1);
                    } else {
                        if (LocalDateTime.now().minusSeconds(30).isBefore(roadInfo.getPassableTime())) {
                            roadInfo.setPassableCount(roadInfo.getPassableCount() + 1);
                        } else {
                            roadInfo.setPassableCount(1);
                        }
                    }
                    roadInfo.setPassableTime(LocalDateTime.now());
                    log.error("第" + roadInfo.getPassableCount() + "通畅");
                    System.out.println();
                    // Eight recovery hits, each within 30 seconds of the last, return the section
                    // to status 3 and reset the slowdown counter.
                    if (roadInfo.getPassableCount() == 8) {
                        log.error("解除拥堵");
                        roadInfo.setRoadStatus(3);
                        roadInfo.setCongestionCount(0);
                        roadInfo.setCongestionTime(null);
                    }
                }
            }
        }
        // Always written back, even when nothing changed, so the counters survive to the next
        // call; the value is a JSON string, which is parsed with toList on read.
        redisTemplate.opsForValue().set(orientation + "-slowRoad", JSONUtil.toJsonStr(roadInfoList));
    }

    /**
     * Each filter row holds the start distance in configValue, the end in configValueExt and the
     * orientation in configValueExt2, where 0 matches any direction. Bounds are inclusive: a row
     * 1000 to 1500 with orientation 0 matches a distance of 1200. All rows are parsed, with no
     * early exit, and an empty list returns false.
     */
    public boolean inFilterArea(CarTrack carTrack, List<SystemConfig> filterAreaList) {
        boolean isWithinRange = false;

        for (SystemConfig filterArea : filterAreaList) {
            int startDistance = Integer.parseInt(filterArea.getConfigValue());
            int endDistance = Integer.parseInt(filterArea.getConfigValueExt());
            int orientation = Integer.parseInt(filterArea.getConfigValueExt2());
            // 方向为0时不区分方向
            if (orientation == 0) {
                if (carTrack.getDistance() >= startDistance && carTrack.getDistance() <= endDistance) {
                    isWithinRange = true;
                }
            } else {
                if (carTrack.getDistance() >= startDistance && carTrack.getDistance() <= endDistance) {
                    if (carTrack.getOrientation() == orientation) {
                        isWithinRange = true;
                    }
                }
            }
        }
        return isWithinRange;
    }
}
