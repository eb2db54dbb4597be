/*
 * Turns batches of per-second vehicle detections into CarTrack records and raises traffic warnings
 * from them. processData converts each detection with getCarTrack, queues the newest positions on
 * ScheduleTask's up and down queues, adds them to TrackManager's rolling history, and then runs
 * three rules for each frame stamped at the batch end time. singleCarStop chooses stop candidates
 * from the history and hands a trace to requestModel, which asynchronously asks an external model
 * and, on a positive answer, stores single-car stop, multi-car stop or congestion warnings, starts
 * recordings and saves the trace. singleCarSlow flags vehicles that stay slow over a long window,
 * and multipleCarSlowCongestion keeps per-road-section slow and passable counters in Redis between
 * calls. Duplicate warnings are suppressed by querying the ExpWarning table, and inFilterArea
 * together with createWarning decides whether a warning is pushed live or only stored.
 */
package com.zenrifen.service;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.zenrifen.camera.Gb28181SipService;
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
import com.zenrifen.modal.dto.VideoCheck;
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
import java.util.Comparator;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CarTrackV2ServiceImpl implements CarTrackV2Service {

    private static final Logger log = LoggerFactory.getLogger(CarTrackV2ServiceImpl.class);
    /**
     * Holds two kinds of Redis values here: the last raw batch under "carTrackDTO", and the
     * per-orientation road-section state under keys such as "1-slowRoad" that
     * multipleCarSlowCongestion reads and writes back on every call.
     */
    @Autowired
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
     * Endpoint that requestModel posts the JSON frame list to; its JSON reply must carry an
     * integer "result", and only the value 1 leads to stop warnings being written.
     */
    @Value("${custom-config.model-url}")
    private String modelUrl;
    /**
     * Endpoint that receives a VideoCheck (the single-car stop warning id plus recorded video
     * paths) after a confirmed stop warning has been stored and recorded.
     */
    @Value("${custom-config.video-check-url}")
    private String videoCheckUrl;
    @Resource
    private Gb28181SipService gb28181SipService;

    /**
     * 处理eis设备传来的车辆轨迹数据
     */
    @Override
    public ResponseResult processData(CarTrackDTO carTrackDTO) {
        // Overwrites the same key on every call, so Redis only ever holds the most recent incoming
        // batch, not a history.
        redisTemplate.opsForValue().set("carTrackDTO", JSON.toJSON(carTrackDTO));

        // 获取当前开始处理时间
        long start = System.currentTimeMillis();
        // Shared formatter for each track's currentTimeStr, which is the time string sent to the
        // queues and to the model, and for the timing log line.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 获取车行方向,如果车道方向不一致进行转向操作
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "orientation").orderByAsc(SystemConfig::getConfigSort));

        // 获取车轨迹数据
        List<CarTrackData> carTrackDataList = carTrackDTO.getList();
        // 获取公里标集合
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId));
        // 获取公里标
        List<String> kTagList = new ArrayList<>();
        for (CarKRoad carKRoad : carKRoadList) {
            if (!kTagList.contains(carKRoad.getKTag())) {
                kTagList.add(carKRoad.getKTag());
            }
        }

        // Only the first orientation row (lowest configSort) matters: when its configValue equals
        // its configValueExt, orientations are forwarded as received, otherwise they are negated.
        // Example: value 1 and ext -1 give switchValue false, so a track with orientation 1 is
        // sent as -1 and lands in the down queue. With no orientation row, get(0) throws and the
        // batch is not processed.
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());
        boolean switchValue = orientationValue == upDownValue;

        // 对单车新数据进行统计
        List<SystemConfig> carWidthConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "carWidth").orderByAsc(SystemConfig::getConfigSort));
        // Width threshold taken from the first carWidth row; a track whose amp is at or above it
        // is sent as vehicleType 2, otherwise 1. Example: carWidth 3.5 and amp 4.0 give type 2,
        // amp 3.4 gives type 1.
        float carWidth = Float.parseFloat(carWidthConfigList.get(0).getConfigValue());

        // Only frames whose time equals the batch end time drive the warning rules below, so each
        // batch is evaluated once per such frame rather than once per second it contains.
        List<CarTrackData> statisticsList = carTrackDataList.stream().filter(data -> data.getTime().isEqual(carTrackDTO.getEndTime())).collect(Collectors.toList());
        // Collects every track converted below; it becomes the batch's contribution to
        // TrackManager and the "current" set the warning rules read.
        List<CarTrack> currentCarTrackList = new ArrayList<>(); // 当前数据信息
        // The strict isAfter keeps frames newer than endTime minus 3 s; with whole-second
        // timestamps that is endTime-2, endTime-1 and endTime, and a frame exactly 3 s old is
        // dropped.
        for (CarTrackData carTrackData : carTrackDataList) {
            // 只处理最近3秒内的数据
            if (carTrackData.getTime().isAfter(carTrackDTO.getEndTime().minusSeconds(3))) {
                // 保存eis发送的车辆实时位置
                List<JSONObject> sendUpCarTrackList = new ArrayList<>();
                List<JSONObject> sendDownCarTrackList = new ArrayList<>();
                // A frame stores its vehicles as parallel lists; getCarTrack reads the same index
                // i from every list, so each list must be at least as long as carTempIdList or the
                // call throws.
                for (int i = 0; i < carTrackData.getCarTempIdList().size(); i++) {
                    CarTrack carTrack = getCarTrack(carTrackData, i, orientationConfigList, df, carKRoadList);
                    currentCarTrackList.add(carTrack);
                    JSONObject jsonObject = new JSONObject();

                    // The sign-adjusted orientation is what consumers see and also picks the
                    // queue: exactly 1 goes up, every other value goes down.
                    int realOrientation = switchValue ? carTrack.getOrientation() : -carTrack.getOrientation();
                    jsonObject.set("orientation", realOrientation);
                    jsonObject.set("latitude", carTrack.getLatitude());
                    jsonObject.set("longitude", carTrack.getLongitude());
                    jsonObject.set("distance", carTrack.getDistance());
                    jsonObject.set("tempId", carTrack.getTempId());
                    jsonObject.set("realKName", carTrack.getRealKName());
                    jsonObject.set("dateTime", carTrack.getCurrentTimeStr());
                    if (carTrack.getAmp() >= carWidth) {
                        jsonObject.set("vehicleType", 2);
                    } else {
                        jsonObject.set("vehicleType", 1);
                    }
                    if (realOrientation == 1) {
                        sendUpCarTrackList.add(jsonObject);
                    } else {
                        sendDownCarTrackList.add(jsonObject);
                    }
                }
                // At most one JSON array string per direction is queued for each frame, and an
                // empty direction adds nothing, so consumers never receive "[]".
                if (!sendUpCarTrackList.isEmpty()) {
                    ScheduleTask.upCarTrackQueue.add(JSON.toJSONString(sendUpCarTrackList));
                }
                if (!sendDownCarTrackList.isEmpty()) {
                    ScheduleTask.downCarTrackQueue.add(JSON.toJSONString(sendDownCarTrackList));
                }
            }
        }
        // 保存最新的车辆轨迹
        trackManager.addTrack(currentCarTrackList, carTrackDTO.getEndTime());

        // 获取过滤区域
        List<SystemConfig> filterAreaList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "filterArea"));
        // 获取最近的车辆轨迹
        List<CarTrack> allCarTrackList = new ArrayList<>();
        // The history returned here already includes the tracks added just above; only tracks
        // newer than endTime-35 s are kept, which bounds how far back every warning rule can look.
        for (CarTrack recentTrack : trackManager.getRecentTracks()) {
            // 只要35秒以内的数据
            if (recentTrack.getCurrentTime().isAfter(carTrackDTO.getEndTime().minusSeconds(35))) {
                allCarTrackList.add(recentTrack);
            }
        }

        // 预警规则
        long warningStart = System.currentTimeMillis();
        // Runs all three rules once per end-time frame, so two such frames in one batch evaluate
        // the rules twice; the database duplicate checks inside the rules limit repeated warnings.
        for (CarTrackData carTrackData : statisticsList) {
            if (carTrackData.getCarTempIdList().isEmpty()) {
                continue; // 过滤空数据
            }
            // The rules work per orientation, and the orientation is taken from the first vehicle
            // in the frame only.
            int orientation = carTrackData.getOrientationList().get(0);
            // 单车异常停车预警
            singleCarStop(carTrackDTO.getEndTime(), orientation, filterAreaList, allCarTrackList, currentCarTrackList);
            // 单车慢速预警
            singleCarSlow(carTrackDTO.getEndTime(), orientation, filterAreaList, allCarTrackList, currentCarTrackList);
            // 多车慢速预警,多车拥堵预警
            multipleCarSlowCongestion(carTrackDTO.getEndTime(), orientation, filterAreaList, currentCarTrackList);
        }
        // The timings cover only synchronous work; model calls and the warnings they produce
        // finish later on HTTP callback threads and are not counted.
        long end = System.currentTimeMillis();
        String nowStr = LocalDateTime.now().format(df);
        System.out.println("处理数据 " + currentCarTrackList.size() + " 总耗时 = " + (end - start) + " 预警耗时 = " + (end - warningStart) + " 数据结束时间 = " + carTrackDTO.getEndTime().format(df) + " 当前时间 = " + nowStr);
        return ResponseResult.success();
    }

    // 获取单个车辆实时位置
    @Override
    public CarTrack getCarTrack(CarTrackData carTrackData, int i, List<SystemConfig> orientationConfigList, DateTimeFormatter df, List<CarKRoad> carKRoadList) {
        // Builds one track for vehicle index i of the frame; every call gets a fresh UUID, so the
        // same vehicle seen in different seconds yields distinct records linked only by tempId.
        CarTrack carTrack = new CarTrack();
        carTrack.setId(UUIDUtil.uuid());
        // Multiplying by 3.6 converts m/s to km/h and abs drops the direction sign, e.g. -12.5
        // becomes 45.0. Going through Float.toString before BigDecimal rounds the printed value to
        // two places HALF_UP, e.g. 16.6666 becomes 16.67, instead of the float's longer binary
        // expansion.
        float speed = (float) Math.abs(carTrackData.getSpeedList().get(i) * 3.6);
        BigDecimal bd = new BigDecimal(Float.toString(speed));
        carTrack.setSpeed(bd.setScale(2, RoundingMode.HALF_UP).floatValue());  // 速度

        carTrack.setDistance(Math.abs(carTrackData.getDistanceList().get(i)));  // 距离

        carTrack.setOrientation(carTrackData.getOrientationList().get(i)); // 车进方向
        // No break in the loop, so when several orientation rows share the value the last one
        // (highest configSort) sets the name; when none match, the name stays unset.
        for (SystemConfig systemConfig : orientationConfigList) {
            if (Integer.parseInt(systemConfig.getConfigValue()) == carTrackData.getOrientationList().get(i)) {
                carTrack.setOrientationName(systemConfig.getConfigName());
            }
        }
        carTrack.setCurrentTime(carTrackData.getTime());
        carTrack.setCurrentTimeStr(carTrackData.getTime().format(df));
        carTrack.setCreateTime(LocalDateTime.now());

        // Position is snapped to the kilometre marker GeoUtil chooses for the distance; latitude,
        // longitude and both marker names come from that marker, not from the device.
        CarKRoad carKRoad = GeoUtil.getCarKRoadByDistance(carTrack.getDistance(), carKRoadList);
        carTrack.setKName(carKRoad.getKName());
        carTrack.setRealKName(carKRoad.getRealKName());
        carTrack.setLatitude(carKRoad.getLat());
        carTrack.setLongitude(carKRoad.getLng());

        // The remaining fields are copied from the same index of their lists; startx and endx are
        // later used for the jump check and the model payload, extendedTag for frame filtering.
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

    // 单车异常停车预警
    @Override
    public void singleCarStop(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> allCarTrackList, List<CarTrack> currentCarTrackList) {
        // Reads the single singleStopSpeed row; its integer value is the km/h limit the vehicle's
        // end speed must fall below.
        SystemConfig systemConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "singleStopSpeed"));
        int stopSpeed = Integer.parseInt(systemConfig.getConfigValue());
        // Candidates are vehicles of this orientation that have a track stamped exactly
        // endTime-15, -16 or -17 s, the first 3-second bucket; equality matching assumes
        // whole-second timestamps.
        Set<String> tempIdSet = allCarTrackList.stream().filter(carTrack -> carTrack.getOrientation() == orientation)
                .filter(carTrack -> {
                    LocalDateTime currentTime = carTrack.getCurrentTime();
                    return currentTime.equals(endTime.minusSeconds(15)) ||
                            currentTime.equals(endTime.minusSeconds(16)) ||
                            currentTime.equals(endTime.minusSeconds(17));
                })
                .map(CarTrack::getTempId).collect(Collectors.toSet());
        for (String tempId : tempIdSet) {
            // Deep copy by serialization, so the retiming and the trackId and expWarningId changes
            // made later never touch the tracks held in TrackManager or currentCarTrackList.
            List<CarTrack> clonedList = ObjectUtil.cloneByStream(allCarTrackList.stream().filter(carTrack -> carTrack.getTempId().equals(tempId))
                    .filter(carTrack -> carTrack.getOrientation() == orientation)
                    .sorted(Comparator.comparing(CarTrack::getCurrentTime)).collect(Collectors.toList()));
            // Retimes the copy backward from its latest track, one second per position, closing
            // gaps: times 10:00:00, 10:00:02 and 10:00:05 become 10:00:03, 10:00:04 and 10:00:05.
            // currentTimeStr is not changed, so the strings sent to the model keep the original
            // times.
            LocalDateTime dataEndTime = clonedList.get(clonedList.size() - 1).getCurrentTime();
            for (int i = 0; i < clonedList.size(); i++) {
                clonedList.get(clonedList.size() - 1 - i).setCurrentTime(dataEndTime.minusSeconds(i));
            }

            // Buckets are measured back from endTime: first -17..-15, second -14..-12, third
            // -11..-9, fourth -8..-6, last six -5..0; twentyFourCarTrackList also takes -23..-18,
            // so it spans all 24 seconds from -23 to 0.
            List<CarTrack> firstThreeSecondsCarTrackList = new ArrayList<>();      // 第一个3秒
            List<CarTrack> secondThreeSecondsCarTrackList = new ArrayList<>();     // 第二个3秒
            List<CarTrack> thirdThreeSecondsCarTrackList = new ArrayList<>();      // 第三个3秒
            List<CarTrack> fourthThreeSecondsCarTrackList = new ArrayList<>();     // 第四个三秒
            List<CarTrack> lastSixSecondsCarTrackList = new ArrayList<>();         // 结束点的6秒
            List<CarTrack> twentyFourCarTrackList = new ArrayList<>();           // 24秒数据

            for (int i = 0; i < clonedList.size(); i++) {
                CarTrack tempCarTrack = clonedList.get(i);
                if (tempCarTrack.getOrientation() == orientation && tempId.equals(tempCarTrack.getTempId())) {
                    // 第一个3秒之前的6秒
                    if (tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(23)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(22)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(21)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(20)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(19)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(18))) {
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                    // 第一个3秒
                    if (tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(15)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(16)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(17))) {
                        firstThreeSecondsCarTrackList.add(tempCarTrack);
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                    // 第二个3秒
                    if (tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(14)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(13)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(12))) {
                        secondThreeSecondsCarTrackList.add(tempCarTrack);
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                    // 第三个3秒
                    if (tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(11)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(10)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(9))) {
                        thirdThreeSecondsCarTrackList.add(tempCarTrack);
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                    // 第四个3秒
                    if (tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(8)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(7)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(6))) {
                        fourthThreeSecondsCarTrackList.add(tempCarTrack);
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                    // 结束点的6秒
                    if (tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(5)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(4)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(3)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(2)) ||
                            tempCarTrack.getCurrentTime().equals(endTime.minusSeconds(1)) ||
                            tempCarTrack.getCurrentTime().equals(endTime)) {
                        lastSixSecondsCarTrackList.add(tempCarTrack);
                        twentyFourCarTrackList.add(tempCarTrack);
                    }
                }
            }
            // The retimed clone was already sorted, but the 24-second list is built bucket by
            // bucket, so it is re-sorted to put the -23..-18 part and the buckets in time order.
            twentyFourCarTrackList.sort(Comparator.comparing(CarTrack::getCurrentTime));

            // 结束点的6秒,多帧数据不用进行处理
            int trackCount = 0;
            // Counts normal frames (extendedTag 0) in the final six seconds; any such frame skips
            // the vehicle, so only vehicles whose last six seconds are empty or made up entirely
            // of non-zero-tag frames go on to the stop check.
            for (int i = 0; i < lastSixSecondsCarTrackList.size(); i++) {
                CarTrack tempCarTrack = lastSixSecondsCarTrackList.get(i);
                if (tempCarTrack.getExtendedTag() == 0) {
                    trackCount++;
                }
            }
            // 如果6帧数据,不是全是多帧数据
            if (trackCount > 0) {
                continue;
            }

            // 每个3秒区间都必须有数据
            if (firstThreeSecondsCarTrackList.isEmpty() || secondThreeSecondsCarTrackList.isEmpty() || thirdThreeSecondsCarTrackList.isEmpty()
                    || fourthThreeSecondsCarTrackList.isEmpty()) {
                // All four 3-second buckets from -17 to -6 must hold at least one frame; this also
                // guarantees the first-bucket average below is not taken over an empty list.
                continue;
            }

            // 判断第一个3秒的平均速度与结束速度的差距
            CarTrack happenedCarTrack = fourthThreeSecondsCarTrackList.get(fourthThreeSecondsCarTrackList.size() - 1);
            double avgSpeedFirst = firstThreeSecondsCarTrackList.stream()
                    .mapToDouble(CarTrack::getSpeed)
                    .average()
                    .orElse(0);
            // Passes when the end speed is below stopSpeed and the drop from the first-bucket
            // average is at least 20%. Example: average 50, end 8, limit 10 gives a drop of 0.84
            // and passes; average 9, end 8 gives 0.11 and is skipped. With average 0 and end 0 the
            // ratio is NaN, the comparison is false and the check passes.
            float endSpeed = happenedCarTrack.getSpeed();

            // 最后的速度是否小于设定速度,下降速度是否不低于20%
            if (endSpeed < stopSpeed && !((avgSpeedFirst - endSpeed) / avgSpeedFirst < 0.2)) {
                // 多帧数据总数不能超过6帧
                long firstCount = firstThreeSecondsCarTrackList.stream().filter(track -> track.getExtendedTag() == 1).count();
                // Counts frames tagged extendedTag 1 across the four buckets (12 seconds); more
                // than 6 such frames skips the vehicle.
                long secondCount = secondThreeSecondsCarTrackList.stream().filter(track -> track.getExtendedTag() == 1).count();
                long thirdCount = thirdThreeSecondsCarTrackList.stream().filter(track -> track.getExtendedTag() == 1).count();
                long fourthCount = fourthThreeSecondsCarTrackList.stream().filter(track -> track.getExtendedTag() == 1).count();
                if (firstCount + secondCount + thirdCount + fourthCount > 6) {
                    continue;
                }
                // 一分钟内已经生产异常停车预警则不预警
                long stopExpWarningCount = expWarningMapper.selectCount(Wrappers.<ExpWarning>lambdaQuery()
                        .ge(ExpWarning::getDataTime, endTime.minusMinutes(1))
                        .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                        .eq(ExpWarning::getFix, 0)
                        .eq(ExpWarning::getType, 1)
                        .eq(ExpWarning::getTempId, tempId));
                // Skips when an unfixed (fix 0) type-1 warning for the same tempId and orientation
                // already has a dataTime within the minute before endTime.
                if (stopExpWarningCount > 0) {
                    continue;
                }
                // Concatenates the four buckets in time order, covering -17..-6 only; the six
                // seconds before and the last six are left out of the jump check.
                List<CarTrack> tempAllCarTrackList = new ArrayList<>();
                tempAllCarTrackList.addAll(firstThreeSecondsCarTrackList);
                tempAllCarTrackList.addAll(secondThreeSecondsCarTrackList);
                tempAllCarTrackList.addAll(thirdThreeSecondsCarTrackList);
                tempAllCarTrackList.addAll(fourthThreeSecondsCarTrackList);


                // 是否有横坐标突变,大于30需要过滤掉
                boolean offset = false;
                LocalDateTime offsetTime = null;
                // Looks for the first position jump where the next frame's startx differs from the
                // current frame's endx by more than 30, e.g. endx 120 followed by startx 160 gives
                // 40, and records the earlier frame's time.
                for (int i = 0; i < tempAllCarTrackList.size() - 1; i++) {
                    CarTrack current = tempAllCarTrackList.get(i);
                    CarTrack next = tempAllCarTrackList.get(i + 1);

                    int absDifference = Math.abs(next.getStartx() - current.getEndx());
                    if (absDifference > 30) {
                        offset = true;
                        offsetTime = current.getCurrentTime();
                        break;
                    }
                }
                // With a jump, only frames strictly after the earlier frame's time are sent (that
                // frame is dropped too), and only if at least 5 remain; without a jump the full
                // 24-second list, last six seconds included, goes to the model.
                if (offset) {
                    // 去除偏移之前的数据
                    List<CarTrack> sendCarTrackList = new ArrayList<>();
                    for (CarTrack carTrack : tempAllCarTrackList) {
                        if (carTrack.getCurrentTime().isAfter(offsetTime)) {
                            sendCarTrackList.add(carTrack);
                        }
                    }
                    // 过滤偏移之前数据后,至少5帧
                    if (sendCarTrackList.size() > 4) {
                        requestModel(sendCarTrackList, happenedCarTrack, endTime, filterAreaList);
                    }
                } else {
                    requestModel(twentyFourCarTrackList, happenedCarTrack, endTime, filterAreaList);
                }

            }
        }
    }

    /**
     * Serializes the frames and posts them asynchronously, so everything after a positive model
     * answer runs later on an OkHttp callback thread; processData has returned by then, and
     * endTime, happenedCarTrack and the track list are captured by the callback.
     */
    public void requestModel(List<CarTrack> allCarTrackList, CarTrack happenedCarTrack, LocalDateTime endTime, List<SystemConfig> filterAreaList) {
        List<JSONObject> jsonObjectList = new ArrayList<>();
        // Each frame sends orientation, x extent, speed, id, original time string, distance and
        // the real marker name under the key "kName".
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
        // 如果数据量为23帧,则补齐一帧数据
        if (jsonObjectList.size() == 23) {
            CarTrack tempCarTrack = allCarTrackList.get(allCarTrackList.size() - 1);
            // 补齐一帧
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

        Request request = new Request.Builder()
                .url(modelUrl)
                .post(RequestBody.create(MediaType.get("application/json;charset=utf-8"), JSONUtil.toJsonStr(jsonObjectList)))
                .build();
        // Runs asynchronously; on a network failure the trace is only printed, nothing is stored
        // and no retry is made.
        HttpClientProvider.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("模型接口调用失败");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is closed and ignored, so no DotData row is written for it.
                if (!response.isSuccessful()) {
                    System.out.println("模型调用失败" + response);
                    response.close();
                    return;
                } else {
                    // The reply's "result" field decides the outcome: 1 confirms a stop, any other
                    // value is only logged after the exchange is stored.
                    JSONObject jsonObject = JSONUtil.parseObj(response.body().string());
                    int result = jsonObject.getInt("result");

                    // Every answered model call is stored as a DotData row with the exact JSON
                    // sent and the result, whether or not a warning follows.
                    DotData dotData = new DotData();
                    dotData.setValueStr(JSONUtil.toJsonStr(jsonObjectList));
                    dotData.setResult(result);
                    dotData.setCreateTime(LocalDateTime.now());
                    dotDataMapper.insert(dotData);
                    if (result == 1) {
                        // Loads warnings of any type near the stop: dataTime within 900 s either
                        // side of endTime, distance within 400 of the stop point, same
                        // orientation. Example: distance 5200 matches 4800..5600. Counts of types
                        // 1, 2 and 4 drive the upgrades below.
                        List<ExpWarning> expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                                .ge(ExpWarning::getDataTime, endTime.minusSeconds(900))
                                .le(ExpWarning::getDataTime, endTime.plusSeconds(900))
                                .ge(ExpWarning::getDistance, happenedCarTrack.getDistance() - 400)
                                .le(ExpWarning::getDistance, happenedCarTrack.getDistance() + 400)
                                .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                        );
                        long oneCarStopCount = expWarningList.stream().filter(expWarning -> expWarning.getType() == 1).count();
                        long multiCarStopCount = expWarningList.stream().filter(expWarning -> expWarning.getType() == 2).count();
                        long congestionCount = expWarningList.stream().filter(expWarning -> expWarning.getType() == 4).count();

                        // 停车预警升级为多车停车预警
                        if (oneCarStopCount >= 2 && multiCarStopCount == 0) {
                            // Becomes a multi-car stop (type 2) when at least two single-car stops
                            // are already nearby and no multi-car stop exists; raising the local
                            // count afterwards makes the single-car warning below count as
                            // upgraded.
                            ExpWarning multiCarStopWarning = createWarning(happenedCarTrack, endTime, 2, filterAreaList);
                            expWarningMapper.insert(multiCarStopWarning);
                            gb28181SipService.recording(multiCarStopWarning);
                            try {
                                // Only warnings with upgrade 0 are pushed to websocket clients;
                                // createWarning sets upgrade 1 for stops inside a filter area,
                                // which are stored but not pushed.
                                if (multiCarStopWarning.getUpgrade() == 0) {
                                    warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(multiCarStopWarning));
                                }
                            } catch (Exception e) {
                                // A push failure is rethrown unchecked, which leaves onResponse at
                                // once, so later warnings, the video check and the track save for
                                // this answer are skipped.
                                throw new RuntimeException(e);
                            }
                            multiCarStopCount++;
                        }
                        // 停车预警升级为多车拥堵预警
                        if (oneCarStopCount >= 4 && congestionCount == 0) {
                            // Becomes congestion (type 4) when at least four single-car stops are
                            // nearby and none exists; both upgrades can fire together, e.g. four
                            // nearby stops and nothing else yields types 2 and 4 before the
                            // single-car warning.
                            ExpWarning congestionWarning = createWarning(happenedCarTrack, endTime, 4, filterAreaList);
                            expWarningMapper.insert(congestionWarning);
                            try {
                                if (congestionWarning.getUpgrade() == 0) {
                                    warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(congestionWarning));
                                }
                                gb28181SipService.recording(congestionWarning);
                                congestionCount++;
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // A single-car stop warning is always stored on a positive answer; when a
                        // multi-car stop or congestion exists nearby, found or just created, it is
                        // marked upgraded so only the larger warning is pushed live.
                        ExpWarning oneCarStopWarning = createWarning(happenedCarTrack, endTime, 1, filterAreaList);
                        if (multiCarStopCount > 0 || congestionCount > 0) {
                            oneCarStopWarning.setUpgrade(1);
                        }
                        expWarningMapper.insert(oneCarStopWarning);
                        try {
                            if (oneCarStopWarning.getUpgrade() == 0) {
                                warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(oneCarStopWarning));
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // 向网关发送录像指令并将视频交由本地服务判断
                        List<String> videoList = gb28181SipService.recording(oneCarStopWarning);
                        if (!videoList.isEmpty()) {
                            VideoCheck videoCheck = new VideoCheck();
                            videoCheck.setExpWarningId(oneCarStopWarning.getId());
                            videoCheck.setVideoPath(videoList);

                            Request request = new Request.Builder()
                                    .url(videoCheckUrl)
                                    .post(RequestBody.create(MediaType.get("application/json;charset=utf-8"), JSONUtil.toJsonStr(videoCheck)))
                                    .build();
                            // The video check reply is only logged; the response is closed in both
                            // branches.
                            HttpClientProvider.getHttpClient().newCall(request).enqueue(new Callback() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                    System.out.println("请求失败: " + e.getMessage());
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (response.isSuccessful()) {
                                        String responseBody = response.body().string();
                                        System.out.println("响应成功: " + responseBody);
                                    } else {
                                        System.out.println("响应失败: " + response.code());
                                    }
                                    response.close();
                                }
                            });
                        }


                        // Sorts the list passed in, which is a clone, and stores every frame as a
                        // new row linked to the single-car warning; the stored currentTime is the
                        // retimed value while currentTimeStr keeps the original.
                        allCarTrackList.sort(Comparator.comparing(CarTrack::getCurrentTime));
                        for (CarTrack track : allCarTrackList) {
                            track.setTrackId(null);
                            track.setExpWarningId(oneCarStopWarning.getId());
                            carTrackMapper.insert(track);
                        }
                    } else {
                        // 未通过模型判定
                        System.out.println("未通过模型判定");
                    }
                }

            }
        });
    }

    // 处理慢速单车
    public void singleCarSlow(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> allCarTrackList, List<CarTrack> currentCarTrackList) {
        // Reads the single singleSlowSpeed row; its integer value is the km/h limit for the
        // vehicle's average speed.
        SystemConfig systemConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "singleSlowSpeed")
        );
        int slowSpeed = Integer.parseInt(systemConfig.getConfigValue());

        roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));

        // Candidates are vehicles of this orientation seen in the last three seconds of the batch,
        // so a vehicle that has already left the view is not evaluated.
        Set<String> tempIdSet = currentCarTrackList.stream().filter(carTrack -> carTrack.getOrientation() == orientation).map(CarTrack::getTempId).collect(Collectors.toSet());
        for (String tempId : tempIdSet) {
            // Deep copy of the vehicle's normal frames (extendedTag 0) from the last 40 seconds,
            // sorted by time, so the later trackId and expWarningId changes stay off the shared
            // history.
            List<CarTrack> clonedList = ObjectUtil.cloneByStream(allCarTrackList.stream().filter(carTrack -> carTrack.getTempId().equals(tempId))
                    .filter(carTrack -> carTrack.getOrientation() == orientation)
                    .filter(carTrack -> carTrack.getExtendedTag() == 0)
                    .filter(carTrack -> carTrack.getCurrentTime().isAfter(endTime.minusSeconds(40)))
                    .sorted(Comparator.comparing(CarTrack::getCurrentTime)).collect(Collectors.toList()));
            // The history only reaches back past endTime-35 s, so with one frame per whole second
            // at most 35 frames exist and the vehicle needs a normal frame in every one of those
            // seconds.
            if (clonedList.size() < 35) continue;

            // The latest frame supplies the warning's position, id and data time.
            CarTrack happenedCarTrack = clonedList.get(clonedList.size() - 1);
            float averageSpeed = (float) clonedList.stream()
                    .mapToDouble(CarTrack::getSpeed)
                    .average()
                    .orElse(0);
            // Uses the average over the whole window, e.g. limit 30 and average 25 continue while
            // 30 is skipped.
            if (averageSpeed >= slowSpeed) continue;

            // Skips vehicles near an existing multi-car stop or congestion warning (900 s either
            // side, 400 in distance, same orientation), so a slow car inside an incident area
            // raises nothing extra.
            List<ExpWarning> expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                    .ge(ExpWarning::getDataTime, endTime.minusSeconds(900))
                    .le(ExpWarning::getDataTime, endTime.plusSeconds(900))
                    .ge(ExpWarning::getDistance, happenedCarTrack.getDistance() - 400)
                    .le(ExpWarning::getDistance, happenedCarTrack.getDistance() + 400)
                    .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
            );
            long multiCarStopCount = expWarningList.stream().filter(expWarning -> expWarning.getType() == 2).count();
            long congestionCount = expWarningList.stream().filter(expWarning -> expWarning.getType() == 4).count();
            if (multiCarStopCount > 0 || congestionCount > 0) {
                continue;
            }
            // Skips when a type-5 warning for the same tempId and orientation already exists
            // within the last minute, or when the stop point lies in a filter area.
            long expWarningCount = expWarningMapper.selectCount(Wrappers.<ExpWarning>lambdaQuery()
                    .ge(ExpWarning::getDataTime, endTime.minusMinutes(1))
                    .eq(ExpWarning::getOrientation, happenedCarTrack.getOrientation())
                    .eq(ExpWarning::getTempId, happenedCarTrack.getTempId())
                    .eq(ExpWarning::getType, 5));
            if (expWarningCount > 0 || inFilterArea(happenedCarTrack, filterAreaList)) {
                continue;
            }

            // 生成预警
            ExpWarning expWarning = new ExpWarning();
            // Type 5 is the single-car slow warning; the message shows the average truncated to an
            // int, while the speed field keeps the float.
            expWarning.setType(5);
            expWarning.setTempId(happenedCarTrack.getTempId());
            expWarning.setMessage("[单车慢速预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + (int) averageSpeed + "km/h");
            expWarning.setWarningArea(happenedCarTrack.getRealKName());
            expWarning.setOrientation(happenedCarTrack.getOrientation());
            expWarning.setDistance(happenedCarTrack.getDistance());
            expWarning.setSpeed(averageSpeed);
            expWarning.setLongitude(happenedCarTrack.getLongitude());
            expWarning.setLatitude(happenedCarTrack.getLatitude());
            expWarning.setDataTime(happenedCarTrack.getCurrentTime());
            expWarning.setEndTime(endTime);
            expWarning.setCreateTime(LocalDateTime.now());
            expWarning.setState(0);
            // The warning is inserted before its tracks so its id can be set on each track; a
            // later push failure is rethrown after the rows are saved.
            expWarningMapper.insert(expWarning);
            gb28181SipService.recording(expWarning);
            // Each cloned frame is saved as a new row (trackId cleared) linked to the warning.
            for (CarTrack track : clonedList) {
                track.setExpWarningId(expWarning.getId());
                track.setTrackId(null);
                carTrackMapper.insert(track);
            }
            try {
                warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
    }

    // k路段慢速多车预警
    public void multipleCarSlowCongestion(LocalDateTime endTime, int orientation, List<SystemConfig> filterAreaList, List<CarTrack> carTrackList) {
        // Defaults used when no config row overrides them; all config rows are loaded and scanned,
        // and with duplicate rows the last one read wins.
        int slowSpeed = 45;
        int slowCarCount = 10;

        List<SystemConfig> systemConfigList = systemConfigMapper.selectList(Wrappers.lambdaQuery());
        for (SystemConfig systemConfig : systemConfigList) {
            if (systemConfig.getConfigType().equals("multipleSlowSpeed")) {
                slowSpeed = Integer.parseInt(systemConfig.getConfigValue());
            }
            if (systemConfig.getConfigType().equals("multipleSlowCount")) {
                slowCarCount = Integer.parseInt(systemConfig.getConfigValue());
            }
        }
        // Section state lives in Redis per orientation; the type-2 road rows are read from the
        // database only while the key is absent, after which the cached JSON, with its statuses
        // and counters, carries over between calls.
        Object slowRoadListObject = redisTemplate.opsForValue().get(orientation + "-slowRoad");
        List<RoadInfo> roadInfoList;
        if (slowRoadListObject == null) {
            roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 2).orderByAsc(RoadInfo::getRoadSort));
        } else {
            roadInfoList = JSONUtil.toList(slowRoadListObject.toString(), RoadInfo.class);
        }

        // Keeps this orientation's tracks newer than endTime-1 s, i.e. the final second with
        // whole-second timestamps, giving one snapshot of cars per call.
        List<CarTrack> tempTrackList = new ArrayList<>();
        for (CarTrack recentTrack : carTrackList) {
            if (recentTrack.getCurrentTime().isAfter(endTime.minusSeconds(1)) && recentTrack.getOrientation() == orientation) {
                tempTrackList.add(recentTrack);
            }
        }
        // For each section, counts tracks not tagged extendedTag 1 whose distance lies in the
        // inclusive range [startDistance, endDistance] and that are not in a filter area.
        for (RoadInfo roadInfo : roadInfoList) {
            List<CarTrack> slowCarTrackList = new ArrayList<>();
            for (CarTrack carTrack : tempTrackList) {
                if (carTrack.getExtendedTag() == 1) continue;
                if (carTrack.getDistance() < roadInfo.getStartDistance() || carTrack.getDistance() > roadInfo.getEndDistance())
                    continue;
                if (inFilterArea(carTrack, filterAreaList)) continue;
                slowCarTrackList.add(carTrack);
            }
            // An empty section averages 0, which counts as slow speed but fails the car-count
            // test.
            float averageSpeed = (float) slowCarTrackList.stream().mapToDouble(CarTrack::getSpeed).average().orElse(0);


            // Status 3 counts slow readings and status 1 or 2 counts passable ones. Four slow
            // readings, each within 30 s of the previous one by wall clock, turn status 3 into 2
            // and raise a warning; eight passable readings turn 1 or 2 back into 3. Example: slow
            // readings at t, t+10, t+20, t+25 reach count 4; a gap of more than 30 s resets the
            // count to 1.
            if (roadInfo.getRoadStatus() == 3) {
                // A reading counts only with at least slowCarCount cars averaging below slowSpeed;
                // readings that fail do not reset the count, only a gap of more than 30 s since
                // the last counted reading does.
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
                    log.error(roadInfo.getRoadName() + "第" + roadInfo.getCongestionCount() + "缓行,车辆数 = " + slowCarTrackList.size() + " 平均速度 = " + averageSpeed);
                    System.out.println();

                    // Exactly 4 fires the warning, and switching to status 2 stops further
                    // counting, so one episode produces one type-3 warning.
                    if (roadInfo.getCongestionCount() == 4) {
                        log.error(roadInfo.getRoadName() + "产生缓行");
                        System.out.println();

                        ExpWarning expWarning = new ExpWarning();
                        String warningText = "[多车缓行预警]";
                        // Clears the passable counters so clearing the episode needs eight fresh
                        // readings.
                        roadInfo.setPassableCount(0);
                        roadInfo.setPassableTime(null);
                        roadInfo.setRoadStatus(2);
                        expWarning.setType(3);
                        expWarning.setCreateTime(LocalDateTime.now());
                        expWarning.setState(0);
                        expWarning.setRoadId(roadInfo.getId());
                        expWarning.setOrientation(orientation);
                        // The data time is set two seconds before the batch end time.
                        expWarning.setDataTime(endTime.minusSeconds(2));
                        expWarning.setEndTime(endTime);

                        // Area and ids list each distinct marker and vehicle once, comma-joined;
                        // distance and coordinates come from the first counted car, which exists
                        // because at least slowCarCount cars were counted.
                        String warningArea = slowCarTrackList.stream().map(CarTrack::getKName).distinct().collect(Collectors.joining(","));
                        String tempIds = slowCarTrackList.stream().map(CarTrack::getTempId).distinct().collect(Collectors.joining(","));
                        expWarning.setWarningArea(warningArea);
                        expWarning.setTempId(tempIds);
                        expWarning.setDistance(slowCarTrackList.get(0).getDistance());
                        expWarning.setLongitude(slowCarTrackList.get(0).getLongitude());
                        expWarning.setLatitude(slowCarTrackList.get(0).getLatitude());
                        // The speed field is the floored average, and the message uses its int
                        // value.
                        expWarning.setSpeed((float) Math.floor(averageSpeed));
                        expWarning.setMessage(warningText + slowCarTrackList.get(0).getOrientationName() + warningArea + "速度" + expWarning.getSpeed().intValue() + "km/h");

                        expWarningMapper.insert(expWarning);
                        gb28181SipService.recording(expWarning);
                        try {
                            warningSocketHandler.sendExpWarning(JSONUtil.toJsonStr(expWarning));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            } else if (roadInfo.getRoadStatus() == 1 || roadInfo.getRoadStatus() == 2) {
                // In status 1 or 2 any reading at or above slowSpeed counts as passable whatever
                // the car count; an empty section averages 0, so it counts only when slowSpeed is
                // 0 or less.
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
                    log.error("第" + roadInfo.getPassableCount() + "通畅,车辆数 = " + slowCarTrackList.size() + " 平均速度 = " + averageSpeed);
                    System.out.println();

                    // Eight passable readings within the 30-second chaining reset the section to
                    // status 3 with cleared slow counters, ready for the next episode.
                    if (roadInfo.getPassableCount() == 8) {
                        log.error("解除缓行");
                        roadInfo.setRoadStatus(3);
                        roadInfo.setCongestionCount(0);
                        roadInfo.setCongestionTime(null);
                    }
                }
            }
        }
        // Writes back the whole section list, changed or not, with no expiry, so the state lasts
        // until the key is removed.
        redisTemplate.opsForValue().set(orientation + "-slowRoad", JSONUtil.toJsonStr(roadInfoList));
    }

    // 过滤区域
    public boolean inFilterArea(CarTrack carTrack, List<SystemConfig> filterAreaList) {
        // Each filterArea row gives start distance (configValue), end distance (configValueExt)
        // and orientation (configValueExt2, 0 meaning both directions), all parsed as integers.
        // Bounds are inclusive: start 1000, end 1500, orientation 0 matches distance 1500 in
        // either direction. Any matching row gives true; an empty list gives false.
        boolean isWithinRange = false;
        for (SystemConfig filterArea : filterAreaList) {
            int startDistance = Integer.parseInt(filterArea.getConfigValue());
            int endDistance = Integer.parseInt(filterArea.getConfigValueExt());
            int orientation = Integer.parseInt(filterArea.getConfigValueExt2());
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
        return isWithinRange;
    }

    public ExpWarning createWarning(CarTrack happenedCarTrack, LocalDateTime endTime, Integer type, List<SystemConfig> filterAreaList) {
        // Builds stop and congestion warnings from the stop frame; only types 1, 2 and 4 get a
        // message, any other type is left without one. Speed and message use the stop frame's own
        // speed, and upgrade ends as 1 exactly when that frame lies in a filter area, which keeps
        // it off the live push in requestModel.
        ExpWarning expWarning = new ExpWarning();
        expWarning.setType(type);
        if (type == 1) {
            expWarning.setMessage("[单车停车预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + happenedCarTrack.getSpeed().intValue() + "km/h");
        } else if (type == 2) {
            expWarning.setMessage("[多车停车预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + happenedCarTrack.getSpeed().intValue() + "km/h");
        } else if (type == 4) {
            expWarning.setMessage("[多车拥堵预警]" + happenedCarTrack.getOrientationName() + happenedCarTrack.getRealKName() + "平均速度" + happenedCarTrack.getSpeed().intValue() + "km/h");
        }

        expWarning.setWarningArea(happenedCarTrack.getRealKName());
        expWarning.setTempId(happenedCarTrack.getTempId());
        expWarning.setOrientation(happenedCarTrack.getOrientation());
        expWarning.setSpeed(happenedCarTrack.getSpeed());
        expWarning.setLongitude(happenedCarTrack.getLongitude());
        expWarning.setLatitude(happenedCarTrack.getLatitude());
        expWarning.setDataTime(happenedCarTrack.getCurrentTime());
        expWarning.setEndTime(endTime);
        expWarning.setState(0);
        expWarning.setDistance(happenedCarTrack.getDistance());
        expWarning.setCreateTime(LocalDateTime.now());
        expWarning.setUpgrade(0);
        inFilterArea(happenedCarTrack, filterAreaList);
        if (inFilterArea(happenedCarTrack, filterAreaList)) {
            expWarning.setUpgrade(1);
        } else {
            expWarning.setUpgrade(0);
        }
        return expWarning;
    }
}
