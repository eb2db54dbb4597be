/*
 * Serves the traffic-monitoring endpoints under carStream. Batches of vehicle positions from a
 * host are filtered by time, archived as JSON in the data log table(s), passed to one of three
 * versioned processing services, and then the Redis key alive is set. Dashboard and chart
 * endpoints read the aggregates those services leave in Redis, under keys built from direction and
 * day, with some database fallbacks. Warnings are counted from the main table for today and from
 * the temp table for other days. Manual warnings are inserted and then pushed over the websocket
 * handler; map tiles and two live video feeds are also served.
 */
package com.zenrifen.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrifen.mapper.CameraInfoMapper;
import com.zenrifen.mapper.CarKRoadMapper;
import com.zenrifen.mapper.CarTrackMapper;
import com.zenrifen.mapper.DataLogMapper;
import com.zenrifen.mapper.DataLogTempMapper;
import com.zenrifen.mapper.DotDataMapper;
import com.zenrifen.mapper.ExpTypeMapper;
import com.zenrifen.mapper.ExpWarningMapper;
import com.zenrifen.mapper.ExpWarningTempMapper;
import com.zenrifen.mapper.RoadInfoMapper;
import com.zenrifen.mapper.StrainTemperatureMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.dto.BigWarningParam;
import com.zenrifen.modal.dto.BigWarningV2;
import com.zenrifen.modal.dto.CarTrackDTO;
import com.zenrifen.modal.dto.CarTrackData;
import com.zenrifen.modal.dto.CarTrackListParam;
import com.zenrifen.modal.dto.HomeDataParam;
import com.zenrifen.modal.dto.PageEntity;
import com.zenrifen.modal.entity.CameraInfo;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.CarTrack;
import com.zenrifen.modal.entity.DataLog;
import com.zenrifen.modal.entity.DataLogTemp;
import com.zenrifen.modal.entity.DotData;
import com.zenrifen.modal.entity.ExpType;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.ExpWarningTemp;
import com.zenrifen.modal.entity.RoadInfo;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.modal.vo.HomeData;
import com.zenrifen.service.CarTrackV2Service;
import com.zenrifen.service.CarTrackV3Service;
import com.zenrifen.service.CarTrackV4Service;
import com.zenrifen.utils.GeoUtil;
import com.zenrifen.utils.ResponseResult;
import com.zenrifen.websocket.WarningSocketHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * Holds no request data in its own fields: beans and config values are injected once, and
 * everything shared between endpoints lives in Redis, MongoDB and the mapped tables.
 */
@RestController
@CrossOrigin
@RequestMapping("carStream")
public class CarTrackController {

    @Resource
    private CarTrackV2Service carTrackV2Service;
    @Resource
    private CarTrackV3Service carTrackV3Service;
    @Resource
    private CarTrackV4Service carTrackV4Service;
    @Resource
    private ExpWarningMapper expWarningMapper;
    /**
     * Temp warning table, read instead of the main one for days other than today and edited
     * alongside it by the state and positive endpoints.
     */
    @Resource
    private ExpWarningTempMapper expWarningTempMapper;
    @Resource
    private DotDataMapper dotDataMapper;
    @Resource
    private DataLogMapper dataLogMapper;
    @Resource
    private DataLogTempMapper dataLogTempMapper;
    @Resource
    private ExpTypeMapper expTypeMapper;
    @Resource
    private CameraInfoMapper cameraInfoMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;
    /**
     * Used only by getCarTrackList; the track rows that addWarning writes go through
     * carTrackMapper instead.
     */
    @Resource
    private MongoTemplate mongoTemplate;
    /**
     * Raw RedisTemplate. Cached lists are read back as Objects and rebuilt with fastjson2 from
     * their toString form, so they are expected to hold JSON text.
     */
    @Resource
    private RedisTemplate redisTemplate;
    @Resource
    private CarKRoadMapper carKRoadMapper;
    @Resource
    private StrainTemperatureMapper strainTemperatureMapper;
    @Resource
    private RoadInfoMapper roadInfoMapper;
    @Resource
    private CarTrackMapper carTrackMapper;
    /**
     * Receives manually created warnings as JSON after their insert; addWarning pushes only when
     * its request is flagged.
     */
    @Resource
    private WarningSocketHandler warningSocketHandler;


    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build();

    /**
     * 接收主机发来的消息
     */
    @PostMapping("/getData/v2")
    public ResponseResult getDataV2(@RequestBody CarTrackDTO carTrackDTO) {

        //只保留结束时间前3秒内的数据
        List<CarTrackData> list = carTrackDTO.getList().stream().filter(data -> data.getTime().isAfter(carTrackDTO.getEndTime().minusSeconds(3))).collect(Collectors.toList());
        // Keeps only samples whose time is strictly after endTime minus 3 seconds. For an endTime
        // of 10:00:05, a sample at 10:00:02.5 stays, while one at exactly 10:00:02 is dropped
        // because isAfter excludes equality. The filtered list replaces the original on the DTO,
        // so the archived JSON and the service see the same reduced batch.
        carTrackDTO.setList(list);

        //日志存档
        DataLog dataLog = new DataLog();
        // The log row is keyed by the batch's own endTime, while createTime records when the
        // server handled it, so comparing the two shows how late a batch arrived.
        dataLog.setLogTime(carTrackDTO.getEndTime());
        dataLog.setCreateTime(LocalDateTime.now());
        String dataStr = JSON.toJSONString(carTrackDTO);
        dataLog.setValueStr(dataStr);
        // The archive insert runs before processing, so the raw batch is stored even if
        // processData then throws.
        dataLogMapper.insert(dataLog);

        //处理数据
        carTrackV2Service.processData(carTrackDTO);
        // Set only after processData returns without throwing, and with no timeout, so the key
        // stays until something else changes or removes it.
        redisTemplate.opsForValue().set("alive", 1);
        return ResponseResult.success();
    }

    /**
     * 接收主机发来的消息
     */
    @PostMapping("/getData/v3")
    public ResponseResult getDataV3(@RequestBody CarTrackDTO carTrackDTO) {

        //只保留结束时间点的数据
        List<CarTrackData> list = carTrackDTO.getList().stream().filter(data -> data.getTime().isEqual(carTrackDTO.getEndTime())).collect(Collectors.toList());
        // Unlike v2, only samples whose time equals endTime exactly survive. With endTime
        // 10:00:05, samples at 10:00:04 and 10:00:05 leave just the latter. If nothing matches, an
        // empty list is still archived and processed.
        carTrackDTO.setList(list);

        //日志存档
        DataLog dataLog = new DataLog();
        dataLog.setLogTime(carTrackDTO.getEndTime());
        dataLog.setCreateTime(LocalDateTime.now());
        String dataStr = JSON.toJSONString(carTrackDTO);
        dataLog.setValueStr(dataStr);
        dataLogMapper.insert(dataLog);

        //处理数据
        carTrackV3Service.processData(carTrackDTO);
        // Same liveness marker as v2, so any of the three ingest versions keeps it set.
        redisTemplate.opsForValue().set("alive", 1);
        return ResponseResult.success();
    }

    /**
     * Filters like v3, keeping an exact endTime match. The batch is archived twice, to the data
     * log and to the temp data log, before the v4 service processes it. Each copy takes its own
     * LocalDateTime.now(), so their createTime values can differ slightly.
     */
    @PostMapping("/getData/v4")
    public ResponseResult getDataV4(@RequestBody CarTrackDTO carTrackDTO) {

        //只保留结束时间点的数据
        List<CarTrackData> list = carTrackDTO.getList().stream().filter(data -> data.getTime().isEqual(carTrackDTO.getEndTime())).collect(Collectors.toList());
        carTrackDTO.setList(list);

        //日志存档
        DataLog dataLog = new DataLog();
        dataLog.setLogTime(carTrackDTO.getEndTime());
        dataLog.setCreateTime(LocalDateTime.now());
        String dataStr = JSON.toJSONString(carTrackDTO);
        dataLog.setValueStr(dataStr);
        dataLogMapper.insert(dataLog);

        //日志存档temp
        DataLogTemp dataLogTemp = new DataLogTemp();
        dataLogTemp.setLogTime(carTrackDTO.getEndTime());
        dataLogTemp.setCreateTime(LocalDateTime.now());
        // Serialised again from the same DTO rather than reusing dataStr. Nothing alters the DTO
        // between the two calls, so both copies hold the same JSON.
        dataLogTemp.setValueStr(JSON.toJSONString(carTrackDTO));
        dataLogTempMapper.insert(dataLogTemp);

        //处理数据
        carTrackV4Service.processData(carTrackDTO);
        redisTemplate.opsForValue().set("alive", 1);
        return ResponseResult.success();
    }

    /**
     * Builds the whole dashboard for one day and one requested direction. Per-day road and stress
     * figures come from Redis keys suffixed with the startDate as yyyy-MM-dd. The real-time chart,
     * hot lines and hot roads use keys without a day, and temperatures use today's key. Warnings
     * are loaded from the main table when startDate is today and from the temp table otherwise.
     * They are then counted by K marker, by two-hour bucket, by type and on a K-by-hour heat map.
     */
    @PostMapping("/getHomeData")
    public ResponseResult getHomeData(@RequestBody HomeDataParam homeDataParam) {

        HomeData homeData = new HomeData();
        //从Redis获取数据
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // dayKey comes from startDate alone; endDate matters only as the upper bound of the
        // warning query below.
        String dayKey = homeDataParam.getStartDate().format(formatter);

        //地图数据
        List<CarKRoad> allCarKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));

        //方向配置
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));

        // Only the first orientation row by configSort is used. The list must be non-empty, and
        // both configValue and configValueExt must parse as integers; otherwise this throws before
        // anything is returned.
        int orientationValue = Integer.parseInt(orientationConfigList.get(0).getConfigValue());
        int upDownValue = Integer.parseInt(orientationConfigList.get(0).getConfigValueExt());

        //方向值与上下行值不一致时，方向取反
        int direction = homeDataParam.getDirection();
        // When the two configured values disagree, the requested direction is negated before the
        // Redis keys are built. With configValue 1 and configValueExt -1, a request for direction
        // 1 reads the keys prefixed with -1. The hot-line and heat-map code below re-checks the
        // same comparison rather than using this flipped value.
        if (orientationValue != upDownValue) {
            direction = -direction;
        }

        //所有的k
        List<String> kTagList = new ArrayList<>();
        // Removes duplicate kTags while keeping first-seen order by id. This order fixes the x
        // axis of every per-K chart, and because each kTag appears once, indexOf in the heat map
        // returns that K's own column.
        for (CarKRoad carKRoad : allCarKRoadList) {
            if (!kTagList.contains(carKRoad.getKTag())) {
                kTagList.add(carKRoad.getKTag());
            }
        }

        //根据方向获取路段信息
        Object roadInfoListObject = redisTemplate.opsForValue().get(direction + "-roadInfoList-" + dayKey);
        // The key is the direction, then -roadInfoList-, then dayKey. When the key is absent,
        // roadInfoList is left unset on the response, with no database fallback.
        if (roadInfoListObject != null) {
            List<RoadInfo> roadInfoList = JSON.parseArray(roadInfoListObject.toString(), RoadInfo.class);
            for (RoadInfo roadInfo : roadInfoList) {
                // The per-hour vehicle lists and temp-id sets are emptied only on this parsed
                // copy, so the cached Redis value stays intact and only the counts reach the
                // client.
                for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                    //清空临时数据
                    hourItem.getCarItemList().clear();
                    hourItem.getTempIdSet().clear();
                }
            }
            // The day's unique vehicle count is read from the first road entry only, so a cached
            // list must contain at least one road. Its dayCarTempIdSet is then cleared, again on
            // the copy only.
            homeData.setDayCarCount(roadInfoList.get(0).getDaySumCarCountUnique());//单独设置当日车流量
            roadInfoList.get(0).getDayCarTempIdSet().clear();//清空所有车流
            homeData.setRoadInfoList(roadInfoList);//路段信息
        }

        //自定义路段的车流量
        Object customRoadInfoListObject = redisTemplate.opsForValue().get(direction + "-customRoadInfoList-" + dayKey);
        // Custom roads get the same clearing, but here every road's dayCarTempIdSet is emptied,
        // not just the first one's.
        if (customRoadInfoListObject != null) {
            List<RoadInfo> customRoadInfoList = JSON.parseArray(customRoadInfoListObject.toString(), RoadInfo.class);
            for (RoadInfo roadInfo : customRoadInfoList) {
                //清空临时数据
                roadInfo.getDayCarTempIdSet().clear();
                for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                    hourItem.getTempIdSet().clear();
                    hourItem.getCarItemList().clear();
                }
            }
            homeData.setCustomeRoadInfoList(customRoadInfoList);//自定义路段信息
        }

        //实时车流量图表
        Object realTimeCarCountChartObject = redisTemplate.opsForValue().get(direction + "-realTimeCarCountChart");
        List<HomeData.DataItem> dataItemList;
        // The real-time chart key has no day part, so it shows the latest cached values whatever
        // date was requested. Without it, one placeholder item per kTag is sent with only valueX
        // set, which keeps the axis labels in place.
        if (realTimeCarCountChartObject != null) {
            dataItemList = JSON.parseArray(realTimeCarCountChartObject.toString(), HomeData.DataItem.class);
        } else {
            dataItemList = new ArrayList<>();
            for (String kName : kTagList) {
                HomeData.DataItem dataItem = new HomeData.DataItem();
                dataItem.setValueX(kName);
                dataItemList.add(dataItem);
            }

        }
        homeData.setRealTimeCarCountList(dataItemList);//实时车流

        //事件预警图表
        List<ExpWarning> expWarningList = new ArrayList<>();
        //当天查询主表，否则查询temp表
        LocalDate today = LocalDate.now();
        //同一天的
        if (homeDataParam.getStartDate().isEqual(today)) {
            // Today is decided from startDate alone, against the server's LocalDate.now(). Both
            // branches keep only rows with fix 0 and upgrade 0 between midnight of startDate and
            // the end of endDate (LocalTime.MAX, inclusive), newest first.
            expWarningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                    .eq(ExpWarning::getFix, 0)
                    .eq(ExpWarning::getUpgrade, 0)
                    .ge(ExpWarning::getDataTime, homeDataParam.getStartDate().atStartOfDay())
                    .le(ExpWarning::getDataTime, homeDataParam.getEndDate().atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarning::getDataTime));
        } else {
            //不同天的
            List<ExpWarningTemp> expWarningTempList = expWarningTempMapper.selectList(Wrappers.<ExpWarningTemp>lambdaQuery()
                    .eq(ExpWarningTemp::getFix, 0)
                    .eq(ExpWarningTemp::getUpgrade, 0)
                    .ge(ExpWarningTemp::getDataTime, homeDataParam.getStartDate().atStartOfDay())
                    .le(ExpWarningTemp::getDataTime, homeDataParam.getEndDate().atTime(LocalTime.MAX))
                    .orderByDesc(ExpWarningTemp::getDataTime));

            // Temp rows are converted into ExpWarning with BeanUtils.copyProperties, which copies
            // properties of matching name and type. The counting code below therefore handles one
            // type whichever table was read.
            for (ExpWarningTemp expWarningTemp : expWarningTempList) {
                ExpWarning expWarning = new ExpWarning();
                BeanUtils.copyProperties(expWarningTemp, expWarning);
                expWarningList.add(expWarning);
            }
        }

        // Counts warnings per K marker by substring match on warningArea, so a warning whose area
        // text contains several tags is counted under each of them.
        for (String kName : kTagList) {
            HomeData.DataItem dataItem = new HomeData.DataItem();
            //统计个数
            for (ExpWarning expWarning : expWarningList) {
                if (expWarning.getWarningArea().contains(kName)) {
                    dataItem.setValueY(dataItem.getValueY() + 1);
                }
            }
            dataItem.setValueX(kName);
            homeData.getRoadExpList().add(dataItem);
        }
        // Builds twelve two-hour buckets labelled 0, 2, up to 22. Bucket i takes warnings whose
        // hour is i or i+1, so one at 13:40 lands in bucket 12 and one at 23:10 in bucket 22.
        for (int i = 0; i < 24; i += 2) {
            HomeData.DataItem dataItem = new HomeData.DataItem();
            dataItem.setValueX(i + "");
            //统计个数，包括当前小时和后一小时的
            for (ExpWarning expWarning : expWarningList) {
                int hour = expWarning.getDataTime().getHour();
                if (hour == i || hour == i + 1) {
                    dataItem.setValueY(dataItem.getValueY() + 1);
                }
            }
            homeData.getTimeExpList().add(dataItem);
        }

        //事件类型，且设置好百分比，以在前端表格中展示
        List<ExpType> expTypeList = expTypeMapper.selectList(Wrappers.<ExpType>lambdaQuery()
                .eq(ExpType::getEnable, 1)
                .orderByAsc(ExpType::getTypeSort));
        // Counts warnings per enabled type by integer value. The percentage uses truncating
        // integer division, which runs only when the count is positive, so expWarningList is then
        // non-empty. For example, 2 of 3 warnings gives 66 and 1 of 3 gives 33.
        for (ExpType expType : expTypeList) {
            for (ExpWarning expWarning : expWarningList) {
                if (expType.getTypeValue().intValue() == expWarning.getType().intValue()) {
                    expType.setValue(expType.getValue() + 1);
                }
            }
            //数量为0时百分比为0
            if (expType.getValue() == 0) {
                expType.setPercent(0);
                continue;
            }
            expType.setPercent(expType.getValue() * 100 / expWarningList.size());
        }

        // Truncation can leave the total short of 100. All positive-percent types except the last
        // keep their value, and the last gets the remainder, so 33, 33, 33 becomes 33, 33, 34. A
        // type with warnings whose percent truncates to 0 (1 of 150) is excluded and never takes
        // the remainder. filteredList holds the same objects as expTypeList, so the change appears
        // in the returned list.
        List<ExpType> filteredList = expTypeList.stream().filter(expType -> expType.getPercent() > 0)
                .collect(Collectors.toList());
        int finalPercent = 100;
        for (int i = 0; i < filteredList.size(); i++) {
            if (i < filteredList.size() - 1) {
                finalPercent -= filteredList.get(i).getPercent();
            } else {
                // 最后一个元素分配剩余值
                filteredList.get(i).setPercent(finalPercent);
            }
        }

        //所有类型都显示
        homeData.getExpTypeList().addAll(expTypeList);

        //过滤出未处理的事件
        List<ExpWarning> unProcessList = expWarningList.stream().filter(expWarning -> expWarning.getState() == 0).collect(Collectors.toList());
        // State 0 marks a warning as not yet processed. The charts above count every state, but
        // only these are listed.
        homeData.setExpWarningList(unProcessList);

        //实时车流量热线，上下行分别获取
        Object realTimeCarCountHotLineObject;
        Object negRealTimeCarCountHotLineObject;
        // Which cached hot line counts as the main one depends only on whether the orientation
        // values agree, not on the requested direction. When they agree, key 1 feeds carKRoadList
        // and key -1 feeds negCarKRoadList; otherwise the two swap.
        if (orientationValue == upDownValue) {
            realTimeCarCountHotLineObject = redisTemplate.opsForValue().get("1-realTimeCarCountHotLine");
            negRealTimeCarCountHotLineObject = redisTemplate.opsForValue().get("-1-realTimeCarCountHotLine");
        } else {
            realTimeCarCountHotLineObject = redisTemplate.opsForValue().get("-1-realTimeCarCountHotLine");
            negRealTimeCarCountHotLineObject = redisTemplate.opsForValue().get("1-realTimeCarCountHotLine");
        }

        List<CarKRoad> carKRoadList;
        if (realTimeCarCountHotLineObject != null) {
            carKRoadList = JSON.parseArray(realTimeCarCountHotLineObject.toString(), CarKRoad.class);
        } else {
            // The fallback reloads the type-1 K rows from the database, giving the plain rows in
            // the same id order as the K axis.
            carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                    .orderByAsc(CarKRoad::getId));
        }

        List<CarKRoad> negCarKRoadList;
        if (negRealTimeCarCountHotLineObject != null) {
            negCarKRoadList = JSON.parseArray(negRealTimeCarCountHotLineObject.toString(), CarKRoad.class);
        } else {
            negCarKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                    .orderByAsc(CarKRoad::getId));
        }

        homeData.setCarKRoadList(carKRoadList);
        homeData.setNegCarKRoadList(negCarKRoadList);

        // Hot roads are keyed by the flipped direction only. If the key is missing, type-2 road
        // rows ordered by roadSort are used instead.
        Object hotRoadInfoListObject = redisTemplate.opsForValue().get(direction + "-hotRoadInfoList");
        List<RoadInfo> hotRoadInfoList;
        if (hotRoadInfoListObject != null) {
            hotRoadInfoList = JSON.parseArray(hotRoadInfoListObject.toString(), RoadInfo.class);
        } else {
            hotRoadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 2)
                    .orderByAsc(RoadInfo::getRoadSort));
        }
        homeData.setHotRoadInfoList(hotRoadInfoList);

        //温度数据
        String todayKey = LocalDateTime.now().format(formatter);
        // Temperature keys use the current date, not the requested day, while the displacement and
        // stress keys below use dayKey. Values are cast to String, so they must have been stored
        // as strings; any other stored type makes the cast throw.
        Object maxTemperatureObject = redisTemplate.opsForValue().get("maxTemperature-" + todayKey);
        Object minTemperatureObject = redisTemplate.opsForValue().get("minTemperature-" + todayKey);
        Object aveTemperatureObject = redisTemplate.opsForValue().get("aveTemperature-" + todayKey);

        // Displacement, stress and the two stress averages are read for the requested day; an
        // absent key leaves that field unset.
        Object displacementIndexObject = redisTemplate.opsForValue().get("displacementIndex-" + dayKey);
        Object stressIndexObject = redisTemplate.opsForValue().get("stressIndex-" + dayKey);
        Object roadStressAveValueObject = redisTemplate.opsForValue().get("roadStressAveValue-" + dayKey);
        Object slopeStressAveValueObject = redisTemplate.opsForValue().get("slopeStressAveValue-" + dayKey);

        if (maxTemperatureObject != null) {
            homeData.setMaxTemperature((String) maxTemperatureObject);
        }
        if (minTemperatureObject != null) {
            homeData.setMinTemperature((String) minTemperatureObject);
        }
        if (aveTemperatureObject != null) {
            homeData.setRealTimeTemperature((String) aveTemperatureObject);
        }
        if (displacementIndexObject != null) {
            homeData.setDisplacementIndex((String) displacementIndexObject);
        }
        if (stressIndexObject != null) {
            homeData.setStressIndex((String) stressIndexObject);
        }
        if (roadStressAveValueObject != null) {
            homeData.setRoadStressAveValue((String) roadStressAveValueObject);
        }
        if (slopeStressAveValueObject != null) {
            homeData.setSlopeStressAveValue((String) slopeStressAveValueObject);
        }
        //应力增减图表
        Object stressListObject = redisTemplate.opsForValue().get("stressList");
        // The stress chart key carries neither a direction nor a day.
        if (stressListObject != null) {
            homeData.setStressList(JSON.parseArray(stressListObject.toString(), HomeData.StressItem.class));
        }

        /**************事件预警热点信息****************/
        homeData.getWarningHotData().getKNameList().addAll(kTagList);
        // Sets the heat map axes: x is the kTag list and y is the even hours 0 to 22. Each cell
        // records its position by index, so the third kTag at hour 14 becomes xIndex 2, yIndex 7.
        for (int i = 0; i < 24; i += 2) {
            homeData.getWarningHotData().getHourList().add(i);
        }

        for (String kName : homeData.getWarningHotData().getKNameList()) {
            for (Integer hour : homeData.getWarningHotData().getHourList()) {
                HomeData.WarningHotItem warningHotItem = new HomeData.WarningHotItem();
                warningHotItem.setXIndex(homeData.getWarningHotData().getKNameList().indexOf(kName));
                warningHotItem.setYIndex(homeData.getWarningHotData().getHourList().indexOf(hour));

                HomeData.WarningHotItem downWarningHotItem = new HomeData.WarningHotItem();
                downWarningHotItem.setXIndex(homeData.getWarningHotData().getKNameList().indexOf(kName));
                downWarningHotItem.setYIndex(homeData.getWarningHotData().getHourList().indexOf(hour));

                // A warning lands in a cell when its area contains the kTag and its hour is the
                // cell hour or the next one. With agreeing orientation values, orientation 1 goes
                // to the main grid and anything else to the down grid. With disagreeing values,
                // orientation -1 goes to the main grid instead.
                for (ExpWarning expWarning : expWarningList) {
                    int warningHour = expWarning.getDataTime().getHour();
                    if (expWarning.getWarningArea().contains(kName) &&
                            (warningHour == hour || warningHour == hour + 1)) {
                        if (orientationValue == upDownValue) {
                            if (expWarning.getOrientation() == 1) {
                                warningHotItem.setWarningCount(warningHotItem.getWarningCount() + 1);
                            } else {
                                downWarningHotItem.setWarningCount(downWarningHotItem.getWarningCount() + 1);
                            }
                        } else {
                            if (expWarning.getOrientation() == -1) {
                                warningHotItem.setWarningCount(warningHotItem.getWarningCount() + 1);
                            } else {
                                downWarningHotItem.setWarningCount(downWarningHotItem.getWarningCount() + 1);
                            }
                        }
                    }
                }
                // Only cells with at least one warning are added, so both grids list non-zero
                // cells only.
                if (warningHotItem.getWarningCount() > 0) {
                    homeData.getWarningHotData().getWarningHotItemList().add(warningHotItem);
                }
                if (downWarningHotItem.getWarningCount() > 0) {
                    homeData.getWarningHotData().getDownWarningHotItemList().add(downWarningHotItem);
                }
            }
        }

        //下行，路段名称起止对调
        if (homeDataParam.getDirection() == -1) {
            // Reversal checks the requested direction, not the flipped one, and renames only
            // custom and hot roads. Each name must contain 至: A至B becomes B至A, while a name
            // without it gives split a single element and index 1 throws.
            for (RoadInfo roadInfo : homeData.getCustomeRoadInfoList()) {
                roadInfo.setRoadName(roadInfo.getRoadName().split("至")[1] + "至" + roadInfo.getRoadName().split("至")[0]);
            }
            for (RoadInfo roadInfo : homeData.getHotRoadInfoList()) {
                roadInfo.setRoadName(roadInfo.getRoadName().split("至")[1] + "至" + roadInfo.getRoadName().split("至")[0]);
            }
        }

        return ResponseResult.success(homeData);
    }

    /**
     * 跟踪定位数据查询，目前最多支持30秒查询
     */
    @PostMapping("/carTrackList")
    public ResponseResult getCarTrackList(@RequestBody CarTrackListParam param) {

        //时间区间表达式
        Query query = new Query();
        // Reads track documents from MongoDB between the two request instants, inclusive at both
        // ends. The comparison is on the string field currentTimeStr, which orders correctly
        // because yyyy-MM-dd HH:mm:ss is fixed width and zero padded.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 计算时间差
        Duration duration = Duration.between(param.getStartDateTime(), param.getEndDateTime());
        long seconds = duration.getSeconds();
        // getSeconds rounds down, so a span of 30.9 s passes. An end before the start gives a
        // negative value, which also passes, and the gte/lte pair then matches nothing.
        if (seconds > 30) {
            return ResponseResult.error("最多支持30区间秒查询");
        }
        query.addCriteria(Criteria.where("currentTimeStr").gte(param.getStartDateTime().format(formatter)).lte(param.getEndDateTime().format(formatter)));

        // The result is neither sorted nor capped beyond the 30-second window.
        List<CarTrack> carTrackList = mongoTemplate.find(query, CarTrack.class);
        return ResponseResult.success(carTrackList);
    }

    /**
     * 分页获取事件
     */
    @PostMapping("/expWarning/list")
    public ResponseResult getExpWarningList(@RequestBody PageEntity pageEntity) {

        // Returns one page of warnings for a single day. Both dates are required and must fall on
        // the same Asia/Shanghai calendar day. The other filters are optional and default to no
        // restriction.
        if (pageEntity.getStartDate() == null || pageEntity.getEndDate() == null) {
            return ResponseResult.error("开始时间或结束时间不能为空");
        }

        // 定义目标时区（如果服务器时区不是 Asia/Shanghai）
        ZoneId beijing = ZoneId.of("Asia/Shanghai");
        // 将 Date 转换为 LocalDate（使用北京时区）
        LocalDate startLocalDate = pageEntity.getStartDate().toInstant()
                .atZone(beijing)
                .toLocalDate();
        LocalDate endLocalDate = pageEntity.getEndDate().toInstant()
                .atZone(beijing)
                .toLocalDate();

        if (!startLocalDate.equals(endLocalDate)) {
            return ResponseResult.error("暂不支持跨天查询");
        }

        // A null state becomes 99, which stands for states 0 and 1 together. A null upgrade
        // becomes -1, which turns the upgrade condition off.
        if (pageEntity.getExpState() == null) {
            pageEntity.setExpState(99);
        }

        if (pageEntity.getUpgrade() == null) {
            pageEntity.setUpgrade(-1);
        }

        List<Integer> stateList = new ArrayList<>();
        if (pageEntity.getExpState() == 99) {
            stateList.add(0);
            stateList.add(1);
        } else {
            stateList.add(pageEntity.getExpState());
        }

        Integer startDistance = null;
        Integer endDistance = null;
        // Distances arrive as strings. A non-blank value that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        if (StrUtil.isNotBlank(pageEntity.getStartDistance())) {
            startDistance = Integer.valueOf(pageEntity.getStartDistance());
        }
        if (StrUtil.isNotBlank(pageEntity.getEndDistance())) {
            endDistance = Integer.valueOf(pageEntity.getEndDistance());
        }

        // Start and end distance must both be given or both be blank. Reversed bounds are swapped,
        // so 12500 to 12000 is queried as 12000 to 12500 inclusive.
        if (startDistance != null && endDistance == null || startDistance == null && endDistance != null) {
            return ResponseResult.error("开始K标和结束K标必须同时选或者同时不选");
        }
        if (startDistance != null && startDistance > endDistance) {
            Integer temp = startDistance;
            startDistance = endDistance;
            endDistance = temp;
        }

        // 获取当天的零点时间（00:00:00）
        LocalDate today = LocalDate.now();
        // The table choice compares against today in the server's default zone, while inputTime is
        // taken in Asia/Shanghai. Adding one second lets a start of exactly 00:00:00 pass the
        // strict isAfter(start), since 00:00:01 is after midnight.
        LocalDateTime start = today.atStartOfDay(); // 今天00:00:00
        LocalDateTime end = today.atTime(LocalTime.MAX); // 今天23:59:59.999999999

        // 定义目标时区（如果服务器时区不是 Asia/Shanghai）
        ZoneId beijingZone = ZoneId.of("Asia/Shanghai");
        // 将 Date 转换为 LocalDateTime（使用北京时区）
        LocalDateTime inputTime = pageEntity.getStartDate().toInstant()
                .atZone(beijingZone)
                .toLocalDateTime().plusSeconds(1);

        //查询当天的数据用主表，否则用temp表
        if (inputTime.isAfter(start) && inputTime.isBefore(end)) {
            // dataTime runs from startDate inclusive to endDate exclusive. An expType of null or 0
            // means every type, matching the 0 entry that getExpTypeList prepends. Page number and
            // size are passed to MyBatis-Plus as given.
            Page<ExpWarning> page = new Page<>(pageEntity.getPage(), pageEntity.getSize());
            IPage<ExpWarning> expInfoPage = expWarningMapper.selectPage(page, Wrappers.<ExpWarning>lambdaQuery()
                    .ge(startDistance != null, ExpWarning::getDistance, startDistance)
                    .le(endDistance != null, ExpWarning::getDistance, endDistance)
                    .ge(ExpWarning::getDataTime, pageEntity.getStartDate())
                    .eq(pageEntity.getUpgrade() != -1, ExpWarning::getUpgrade, pageEntity.getUpgrade())
                    .lt(ExpWarning::getDataTime, pageEntity.getEndDate())
                    .eq(StrUtil.isNotBlank(pageEntity.getTempId()), ExpWarning::getTempId, pageEntity.getTempId())
                    .eq(pageEntity.getExpType() != null && pageEntity.getExpType() != 0, ExpWarning::getType, pageEntity.getExpType())
                    .in(ExpWarning::getState, stateList)
                    .orderByDesc(ExpWarning::getDataTime));

            return ResponseResult.success(expInfoPage);
        } else {
            // Other days read the temp table with the same conditions, so one query is always
            // served from a single table.
            Page<ExpWarningTemp> page = new Page<>(pageEntity.getPage(), pageEntity.getSize());
            IPage<ExpWarningTemp> expInfoPage = expWarningTempMapper.selectPage(page, Wrappers.<ExpWarningTemp>lambdaQuery()
                    .ge(startDistance != null, ExpWarningTemp::getDistance, startDistance)
                    .le(endDistance != null, ExpWarningTemp::getDistance, endDistance)
                    .ge(ExpWarningTemp::getDataTime, pageEntity.getStartDate())
                    .lt(ExpWarningTemp::getDataTime, pageEntity.getEndDate())
                    .eq(pageEntity.getUpgrade() != -1, ExpWarningTemp::getUpgrade, pageEntity.getUpgrade())
                    .eq(StrUtil.isNotBlank(pageEntity.getTempId()), ExpWarningTemp::getTempId, pageEntity.getTempId())
                    .eq(pageEntity.getExpType() != null && pageEntity.getExpType() != 0, ExpWarningTemp::getType, pageEntity.getExpType())
                    .in(ExpWarningTemp::getState, stateList)
                    .orderByDesc(ExpWarningTemp::getDataTime));

            return ResponseResult.success(expInfoPage);
        }

    }

    /**
     * 获取事件类型列表
     */
    @GetMapping("/expType/list")
    public ResponseResult getExpTypeList() {
        // Returns enabled types in typeSort order, with a synthetic first entry of value 0 for all
        // types. The list and export endpoints treat expType 0 as no type filter, so picking this
        // entry clears the filter.
        List<ExpType> expTypeList = expTypeMapper.selectList(Wrappers.<ExpType>lambdaQuery()
                .eq(ExpType::getEnable, 1)
                .orderByAsc(ExpType::getTypeSort));

        //第一个元素加入全部类型
        ExpType expType = new ExpType();
        expType.setTypeValue(0);
        expType.setName("全部类型");
        expTypeList.add(0, expType);

        return ResponseResult.success(expTypeList);
    }

    /**
     * 获取所有摄像头信息
     */
    @GetMapping("/camera/list")
    public ResponseResult getCameraList() {
        // Returns every camera, ordered by code.
        List<CameraInfo> cameraInfoList = cameraInfoMapper.selectList(Wrappers.<CameraInfo>lambdaQuery()
                .orderByAsc(CameraInfo::getCode));
        return ResponseResult.success(cameraInfoList);
    }

    /**
     * 获取配置
     */
    @GetMapping("/configList")
    public ResponseResult getConfigList(@RequestParam(defaultValue = "", required = false) String configType) {
        // The default empty configType skips the condition and returns every config row. isEmpty
        // is used, so a whitespace-only value is still applied as a filter.
        List<SystemConfig> systemConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(!StrUtil.isEmpty(configType), SystemConfig::getConfigType, configType)
                .orderByAsc(SystemConfig::getConfigSort));

        return ResponseResult.success(systemConfigList);
    }

    /**
     * 获取方向配置
     */
    @GetMapping("/orientationConfigList")
    public ResponseResult getOrientationConfigList() {
        // Returns orientation rows in configSort order. If the first K row by id has a larger
        // distance than the second, the markers run downward, and each configValue is negated in
        // the response only (1 becomes -1); nothing is written back. At least two type-1 K rows
        // must exist, and every configValue must parse as an integer.
        List<SystemConfig> systemConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        //判断升序降序
        List<CarKRoad> allCarKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery()
                .eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        //降序时方向值取反
        if (allCarKRoadList.get(0).getDistance() > allCarKRoadList.get(1).getDistance()) {
            for (SystemConfig systemConfig : systemConfigList) {
                systemConfig.setConfigValue(-Integer.parseInt(systemConfig.getConfigValue()) + "");
            }
        }
        return ResponseResult.success(systemConfigList);
    }

    /**
     * 修改配置
     */
    @PostMapping("/updateConfigList")
    public ResponseResult updateConfigList(@RequestBody List<SystemConfig> systemConfigList) {
        // Updates each row by its primary key, in list order. The Redis copy of mapLocation kept
        // by tileLocal is not touched, so changing that config row does not move the tile
        // directory while the cached key exists.
        for (SystemConfig systemConfig : systemConfigList) {
            systemConfigMapper.updateById(systemConfig);
        }
        return ResponseResult.success();
    }

    /**
     * 更新距离
     */
    @GetMapping("/updateDistance")
    public ResponseResult updateDistance(@RequestParam float distance, @RequestParam(required = false, defaultValue = "1") int type) {
        // Stores the float under distance1 for type 1 or distance2 for type 2, with no expiry. Any
        // other type changes nothing but still reports success.
        if (type == 1) {
            redisTemplate.opsForValue().set("distance1", distance);
        }
        if (type == 2) {
            redisTemplate.opsForValue().set("distance2", distance);
        }
        return ResponseResult.success();
    }

    /**
     * 获取距离
     */
    @GetMapping("/getDistance")
    public ResponseResult getDistance() {
        // Reads both values back through toString and truncates them to int, so a stored 123.9 is
        // returned as 123; a missing key reads as 0.
        Map<String, Integer> map = new HashMap<>();
        Object distanceObject1 = redisTemplate.opsForValue().get("distance1");
        Object distanceObject2 = redisTemplate.opsForValue().get("distance2");
        if (distanceObject1 == null) {
            map.put("distance1", 0);
        } else {
            Float distance1 = Float.valueOf(distanceObject1.toString());
            map.put("distance1", distance1.intValue());
        }
        if (distanceObject2 == null) {
            map.put("distance2", 0);
        } else {
            Float distance2 = Float.valueOf(distanceObject2.toString());
            map.put("distance2", distance2.intValue());
        }

        return ResponseResult.success(map);
    }

    /**
     * 本地经纬度切片
     */
    @GetMapping("tile/local")
    public ResponseEntity<InputStreamResource> tileLocal(@RequestParam(required = false) Integer z,
                                                         @RequestParam(required = false) Integer x,
                                                         @RequestParam(required = false) Integer y) {
        // The tile root comes from the Redis key mapLocation, filled on first use from the
        // mapLocation config row and kept with no expiry. The path is root/z/x/y/tile.png. A
        // missing parameter becomes the segment null through String.valueOf, and a missing config
        // leaves the root empty, so the path resolves against the working directory. A file that
        // does not exist yields 404.
        Object mapLocationObject = redisTemplate.opsForValue().get("mapLocation");
        String mapLocation = "";
        if (mapLocationObject == null) {
            SystemConfig mapConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery()
                    .eq(SystemConfig::getConfigType, "mapLocation"));
            if (mapConfig != null) {
                mapLocation = mapConfig.getConfigValue();
                redisTemplate.opsForValue().set("mapLocation", mapLocation);
            }
        } else {
            mapLocation = mapLocationObject.toString();
        }
        String filePath = Paths.get(mapLocation, String.valueOf(z), String.valueOf(x), String.valueOf(y), "tile.png").toString();
        File file = new File(filePath);
        if (!file.exists()) {
            return ResponseEntity.notFound().build();
        }
        InputStream inputStream = null;
        // Opening can still fail after the exists check, for instance if the file is removed in
        // between or cannot be read; the exception is rethrown unchecked.
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        InputStreamResource resource = new InputStreamResource(inputStream);

        // The tile is sent as an attachment named tile.png with content type image/png.
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment;filename=tile.png")
                .contentType(MediaType.IMAGE_PNG)
                .body(resource);
    }

    /**
     * Updates the state of the warning with this id in both the main and the temp table, in each
     * only if the row exists there. id and state are bound from request parameters, not a JSON
     * body. Success is reported even when neither table has the id.
     */
    @PostMapping("/editWarningState")
    public ResponseResult editWarningState(String id, Integer state) {
        ExpWarning expWarning = expWarningMapper.selectById(id);
        if (expWarning != null) {
            expWarning.setState(state);
            expWarningMapper.updateById(expWarning);
        }
        //temp也修改
        ExpWarningTemp expWarningTemp = expWarningTempMapper.selectById(id);
        if (expWarningTemp != null) {
            expWarningTemp.setState(state);
            expWarningTempMapper.updateById(expWarningTemp);
        }
        return ResponseResult.success();
    }

    /**
     * Same two-table update as editWarningState, applied to the positive field.
     */
    @PostMapping("/editWarningPositive")
    public ResponseResult editWarningPositive(String id, Integer positive) {
        ExpWarning expWarning = expWarningMapper.selectById(id);
        if (expWarning != null) {
            expWarning.setPositive(positive);
            expWarningMapper.updateById(expWarning);
        }
        //temp也修改
        ExpWarningTemp expWarningTemp = expWarningTempMapper.selectById(id);
        if (expWarningTemp != null) {
            expWarningTemp.setPositive(positive);
            expWarningTempMapper.updateById(expWarningTemp);
        }
        return ResponseResult.success();
    }

    /**
     * 增加大事件
     */
    @PostMapping("/addBigWarning")
    public ResponseResult addBigWarning(@RequestBody BigWarningParam bigWarningParam) throws Exception {

        // Creates a type 7 warning from a distance and an orientation and pushes it to websocket
        // clients. The K marker comes from GeoUtil.getCarKRoadByDistance over the type-1 rows, and
        // its location and names fill the warning.
        ExpWarning expWarning = new ExpWarning();
        expWarning.setType(7);

        int orientation = bigWarningParam.getOrientation();
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        //根据距离获取K标对象
        CarKRoad brokeCarKRoad = GeoUtil.getCarKRoadByDistance(bigWarningParam.getDistance(), carKRoadList);
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        // The message is set only from an orientation row whose integer configValue equals the
        // requested orientation. If several rows match, the last one wins; if none match, the
        // message stays unset.
        for (SystemConfig systemConfig : orientationConfigList) {
            if (Integer.parseInt(systemConfig.getConfigValue()) == orientation) {
                expWarning.setMessage("[地灾引起重大事件]" + systemConfig.getConfigName() + brokeCarKRoad.getRealKName() + ",断裂后剩余长度" + bigWarningParam.getDistance() + "米");
            }
        }
        expWarning.setDistance(bigWarningParam.getDistance());
        expWarning.setOrientation(orientation);
        expWarning.setLongitude(brokeCarKRoad.getLng());
        expWarning.setLatitude(brokeCarKRoad.getLat());
        expWarning.setWarningArea(brokeCarKRoad.getKName());
        // Start and end time are both the request's startTime, so the event is stored as a single
        // instant.
        expWarning.setDataTime(bigWarningParam.getStartTime());
        expWarning.setEndTime(bigWarningParam.getStartTime());
        expWarning.setState(0);
        expWarning.setCreateTime(LocalDateTime.now());
        // The insert runs before the push, so any id the mapper assigns on insert is part of the
        // JSON sent to clients.
        expWarningMapper.insert(expWarning);
        warningSocketHandler.sendExpWarning(JSON.toJSONString(expWarning));
        return ResponseResult.success();
    }

    /**
     * 根据通道增加大事件
     */
    @PostMapping("/addBigWarning/v2")
    public ResponseResult addBigWarningV2(@RequestBody BigWarningV2 param) throws Exception {
        //获取通道参数
        List<SystemConfig> channelParamList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery()
                .eq(SystemConfig::getConfigType, "channelParam")
                .orderByAsc(SystemConfig::getConfigSort));
        // Channel-based variant. The first channelParam row by configSort whose configValue equals
        // the channel supplies the orientation in configValueExt and the label in configValueExt2.
        // An unknown channel returns an error before anything is written.
        ExpWarning expWarning = new ExpWarning();
        expWarning.setType(7);
        //根据通道获取配置
        SystemConfig found = channelParamList.stream()
                .filter(config -> param.getChannel().equals(config.getConfigValue()))
                .findFirst().orElse(null);
        if (found == null) {
            return ResponseResult.error("未找到通道");
        }

        //获取所有K标
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        //根据距离获取K标对象
        CarKRoad brokeCarKRoad = GeoUtil.getCarKRoadByDistance(param.getChainage().intValue(), carKRoadList);
        expWarning.setMessage("[地灾引起重大事件]" + found.getConfigValueExt2() + brokeCarKRoad.getRealKName());
        expWarning.setDistance(param.getChainage().intValue());
        // configValueExt must parse as an integer; otherwise this throws NumberFormatException
        // after the K lookup but before the insert.
        expWarning.setOrientation(new Integer(found.getConfigValueExt()));
        expWarning.setLongitude(brokeCarKRoad.getLng());
        expWarning.setLatitude(brokeCarKRoad.getLat());
        expWarning.setWarningArea(brokeCarKRoad.getKName());
        // Times come from the server clock rather than the request. The three now() calls are
        // separate, so their values can differ slightly.
        expWarning.setDataTime(LocalDateTime.now());
        expWarning.setEndTime(LocalDateTime.now());
        expWarning.setState(0);
        expWarning.setCreateTime(LocalDateTime.now());
        expWarningMapper.insert(expWarning);
        warningSocketHandler.sendExpWarning(JSON.toJSONString(expWarning));
        return ResponseResult.success();
    }

    /**
     * 增加振动事件
     */
    @PostMapping("/addVibrationWarning")
    public ResponseResult addVibrationWarning(@RequestBody BigWarningParam bigWarningParam) throws Exception {

        // Type 8 counterpart of addBigWarning, with the same K lookup and orientation matching.
        // The message prefix is the caller's message in brackets, and no remaining length is
        // appended.
        ExpWarning expWarning = new ExpWarning();
        expWarning.setType(8);

        int orientation = bigWarningParam.getOrientation();
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        //根据距离获取K标对象
        CarKRoad brokeCarKRoad = GeoUtil.getCarKRoadByDistance(bigWarningParam.getDistance(), carKRoadList);
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        for (SystemConfig systemConfig : orientationConfigList) {
            if (Integer.parseInt(systemConfig.getConfigValue()) == orientation) {
                expWarning.setMessage("[" + bigWarningParam.getMessage() + "]" + systemConfig.getConfigName() + brokeCarKRoad.getRealKName());
            }
        }
        expWarning.setOrientation(orientation);
        expWarning.setDistance(bigWarningParam.getDistance());
        expWarning.setLongitude(brokeCarKRoad.getLng());
        expWarning.setLatitude(brokeCarKRoad.getLat());
        expWarning.setWarningArea(brokeCarKRoad.getKName());
        expWarning.setDataTime(bigWarningParam.getStartTime());
        expWarning.setEndTime(bigWarningParam.getStartTime());
        expWarning.setState(0);
        expWarning.setCreateTime(LocalDateTime.now());
        expWarningMapper.insert(expWarning);
        warningSocketHandler.sendExpWarning(JSON.toJSONString(expWarning));
        return ResponseResult.success();
    }

    /**
     * Pages the track rows linked to one warning through expWarningId, such as the 20 synthetic
     * points that addWarning writes. No ordering is set, so row order is left to the database.
     */
    @GetMapping("/trackByWarningId")
    public ResponseResult getCarTrackByWarningId(@RequestParam Long warningId, @RequestParam int pageNo, @RequestParam int pageSize) {
        Page<CarTrack> page = new Page(pageNo,pageSize);
        IPage<CarTrack> carTrackIPage = carTrackMapper.selectPage(page,Wrappers.<CarTrack>lambdaQuery()
                .eq(CarTrack::getExpWarningId,warningId));
        return ResponseResult.success(carTrackIPage);
    }

    /**
     * 获取停车和慢速数据
     */
    @GetMapping("/todayStopSlowWarning")
    public ResponseResult getTodayStopSlowWarning() {

        // Selects warnings of types 1 to 6 created since midnight but at least one minute ago, so
        // anything from the last minute waits for a later call.
        List<ExpWarning> warningList = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                .ge(ExpWarning::getCreateTime, LocalDate.now().atStartOfDay())
                .in(ExpWarning::getType, Arrays.asList(1, 2, 3, 4, 5, 6))
                .le(ExpWarning::getCreateTime, LocalDateTime.now().minusMinutes(1)));
        List<JSONObject> list = new ArrayList<>();
        // Times use underscores and dashes, so 13:05:09 appears after the date and an underscore
        // as 13-05-09.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        for (ExpWarning expWarning : warningList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.set("id", expWarning.getId());
            jsonObject.set("dataTime", expWarning.getDataTime().format(formatter));
            jsonObject.set("tempId", expWarning.getTempId());
            jsonObject.set("orientation", expWarning.getOrientation());
            jsonObject.set("distance", expWarning.getDistance());
            jsonObject.set("kName", expWarning.getWarningArea());
            jsonObject.set("type", expWarning.getType());

            list.add(jsonObject);
        }
        return ResponseResult.success(list);
    }

    /**
     * 获取平台告警数据
     */
    @GetMapping("/platformWarning")
    public ResponseResult getPlatformWarning() {
        // Selects dot data rows with result 0 or 3 created since midnight and at least five
        // minutes ago.
        List<DotData> dotDataList = dotDataMapper.selectList(Wrappers.<DotData>lambdaQuery()
                .ge(DotData::getCreateTime, LocalDate.now().atStartOfDay())
                .in(DotData::getResult, Arrays.asList(0, 3))
                .le(DotData::getCreateTime, LocalDateTime.now().minusMinutes(5)));

        // SimpleDateFormat keeps mutable parsing state, so these instances are local to the call
        // rather than shared fields.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        List<JSONObject> list = new ArrayList<>();
        for (DotData data : dotDataList) {
            JSONObject jsonObject = new JSONObject();
            // 定义 TypeReference 来解析 List<Map<String, Object>> 类型
            List<Map<String, Object>> segments = JSON.parseObject(
                    data.getValueStr(),
                    new TypeReference<List<Map<String, Object>>>() {
                    }
            );
            // valueStr must be a JSON array of objects, and only its last element is used. An
            // empty array makes size() - 1 equal -1, so get throws. A time not in yyyy-MM-dd
            // HH:mm:ss form is rethrown unchecked and fails the whole request.
            jsonObject.set("id", data.getId());
            String time = (String) segments.get(segments.size() - 1).get("time");
            Date date = null;
            try {
                date = inputFormat.parse(time);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            String outputDate = outputFormat.format(date);
            jsonObject.set("dataTime", outputDate);
            // tempId, orientation, distance and kName are copied from that same last segment, in
            // whatever JSON types they were parsed as.
            jsonObject.set("tempId", segments.get(segments.size() - 1).get("tempId"));
            jsonObject.set("orientation", segments.get(segments.size() - 1).get("orientation"));
            jsonObject.set("distance", segments.get(segments.size() - 1).get("distance"));
            jsonObject.set("kName", segments.get(segments.size() - 1).get("kName"));
            // Every row is reported as type 1, with the stored result passed through alongside.
            jsonObject.set("type", 1);
            jsonObject.set("result", data.getResult());

            list.add(jsonObject);
        }

        return ResponseResult.success(list);
    }

    /**
     * 获取所有事件，电子表单导出
     */
    @PostMapping("/exportExpWarning")
    public ResponseResult exportExpWarning(@RequestBody PageEntity pageEntity) {
        // Uses the same validation, defaults, distance handling and table choice as
        // getExpWarningList, but returns every matching row as a list instead of a page.
        if (pageEntity.getStartDate() == null || pageEntity.getEndDate() == null) {
            return ResponseResult.error("开始时间或结束时间不能为空");
        }

        // 定义目标时区（如果服务器时区不是 Asia/Shanghai）
        ZoneId beijing = ZoneId.of("Asia/Shanghai");
        // 将 Date 转换为 LocalDate（使用北京时区）
        LocalDate startLocalDate = pageEntity.getStartDate().toInstant()
                .atZone(beijing)
                .toLocalDate();
        LocalDate endLocalDate = pageEntity.getEndDate().toInstant()
                .atZone(beijing)
                .toLocalDate();

        if (!startLocalDate.equals(endLocalDate)) {
            return ResponseResult.error("暂不支持跨天查询");
        }

        if (pageEntity.getExpState() == null) {
            pageEntity.setExpState(99);
        }

        if (pageEntity.getUpgrade() == null) {
            pageEntity.setUpgrade(-1);
        }

        List<Integer> stateList = new ArrayList<>();
        if (pageEntity.getExpState() == 99) {
            stateList.add(0);
            stateList.add(1);
        } else {
            stateList.add(pageEntity.getExpState());
        }

        Integer startDistance = null;
        Integer endDistance = null;
        if (StrUtil.isNotBlank(pageEntity.getStartDistance())) {
            startDistance = Integer.valueOf(pageEntity.getStartDistance());
        }
        if (StrUtil.isNotBlank(pageEntity.getEndDistance())) {
            endDistance = Integer.valueOf(pageEntity.getEndDistance());
        }

        if (startDistance != null && endDistance == null || startDistance == null && endDistance != null) {
            return ResponseResult.error("开始K标和结束K标必须同时选或者同时不选");
        }
        if (startDistance != null && startDistance > endDistance) {
            Integer temp = startDistance;
            startDistance = endDistance;
            endDistance = temp;
        }

        // 获取当天的零点时间（00:00:00）
        LocalDate today = LocalDate.now();
        LocalDateTime start = today.atStartOfDay(); // 今天00:00:00
        LocalDateTime end = today.atTime(LocalTime.MAX); // 今天23:59:59.999999999

        // 定义目标时区（如果服务器时区不是 Asia/Shanghai）
        ZoneId beijingZone = ZoneId.of("Asia/Shanghai");
        // 将 Date 转换为 LocalDateTime（使用北京时区）
        LocalDateTime inputTime = pageEntity.getStartDate().toInstant()
                .atZone(beijingZone)
                .toLocalDateTime().plusSeconds(1);

        //查询当天的数据用主表，否则用temp表
        if (inputTime.isAfter(start) && inputTime.isBefore(end)) {
            List<ExpWarning> list = expWarningMapper.selectList(Wrappers.<ExpWarning>lambdaQuery()
                    .ge(startDistance != null, ExpWarning::getDistance, startDistance)
                    .le(endDistance != null, ExpWarning::getDistance, endDistance)
                    .ge(ExpWarning::getDataTime, pageEntity.getStartDate())
                    .eq(pageEntity.getUpgrade() != -1, ExpWarning::getUpgrade, pageEntity.getUpgrade())
                    .lt(ExpWarning::getDataTime, pageEntity.getEndDate())
                    .eq(StrUtil.isNotBlank(pageEntity.getTempId()), ExpWarning::getTempId, pageEntity.getTempId())
                    .eq(pageEntity.getExpType() != null && pageEntity.getExpType() != 0, ExpWarning::getType, pageEntity.getExpType())
                    .in(ExpWarning::getState, stateList)
                    .orderByDesc(ExpWarning::getDataTime));

            return ResponseResult.success(list);
        } else {
            List<ExpWarningTemp> list = expWarningTempMapper.selectList(Wrappers.<ExpWarningTemp>lambdaQuery()
                    .ge(startDistance != null, ExpWarningTemp::getDistance, startDistance)
                    .le(endDistance != null, ExpWarningTemp::getDistance, endDistance)
                    .ge(ExpWarningTemp::getDataTime, pageEntity.getStartDate())
                    .lt(ExpWarningTemp::getDataTime, pageEntity.getEndDate())
                    .eq(pageEntity.getUpgrade() != -1, ExpWarningTemp::getUpgrade, pageEntity.getUpgrade())
                    .eq(StrUtil.isNotBlank(pageEntity.getTempId()), ExpWarningTemp::getTempId, pageEntity.getTempId())
                    .eq(pageEntity.getExpType() != null && pageEntity.getExpType() != 0, ExpWarningTemp::getType, pageEntity.getExpType())
                    .in(ExpWarningTemp::getState, stateList)
                    .orderByDesc(ExpWarningTemp::getDataTime));

            return ResponseResult.success(list);
        }

    }

    /**
     * Adds a warning from a K marker string and writes 20 synthetic track points leading up to it.
     * The area text is converted to metres, and the K row and road containing it are found. A
     * random five-digit tempId ties the warning and its tracks together. The warning is pushed
     * over the websocket only when the request carried id 1.
     */
    @PostMapping("/addWarning")
    public ResponseResult addWarning(@RequestBody ExpWarning warning) {
        //全部k标
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getType, 2)
                .orderByAsc(RoadInfo::getRoadSort));
        List<SystemConfig> orientationConfigList = systemConfigMapper.selectList(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "orientation")
                .orderByAsc(SystemConfig::getConfigSort));
        //K标转换为距离，如K12+300为12300
        String[] kTagArray = warning.getWarningArea().split("\\+");
        // A lowercase k is accepted because of toUpperCase. Text without a + part, or with
        // non-digits on either side, makes the index or the parse throw.
        String kTag = kTagArray[0].toUpperCase();
        int bigDistance = Integer.parseInt(kTag.replace("K", "")) * 1000;
        int distance = Integer.parseInt(kTagArray[1]) + bigDistance;

        CarKRoad tempCarKRoad = null;
        // Each K row's range is normalised to min and max, so rows running either way can match.
        // The loop does not stop early: when ranges overlap, the last match in id order is kept,
        // and a shared boundary value goes to the later row.
        for (CarKRoad carKRoad : carKRoadList) {
            //最小值和最大值
            int start = carKRoad.getDistance() > carKRoad.getDistanceEnd()
                    ? carKRoad.getDistanceEnd() : carKRoad.getDistance();
            int end = carKRoad.getDistance() > carKRoad.getDistanceEnd()
                    ? carKRoad.getDistance() : carKRoad.getDistanceEnd();
            if (distance >= start && distance <= end) {
                tempCarKRoad = carKRoad;
            }
        }
        //未找到K标
        if (tempCarKRoad == null) {
            return ResponseResult.error("未找到k标");
        }

        // 生成5位随机数（10000-99999）
        int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000);
        String randomString = String.valueOf(randomNumber);
        // The random tempId lies in 10000 to 99999, since nextInt excludes its upper bound. The
        // warning and all its tracks share it.
        warning.setTempId(randomString);

        //设置路段信息
        RoadInfo currentRoad = null;
        // The road is chosen from the K row's own start distance, not the parsed distance, using a
        // range open at the start and closed at the end. Again the last match wins, and a match is
        // required for getId below.
        for (RoadInfo roadInfo : roadInfoList) {
            if (tempCarKRoad.getDistance() > roadInfo.getStartDistance() && tempCarKRoad.getDistance() <= roadInfo.getEndDistance()) {
                currentRoad = roadInfo;
            }
        }
        warning.setRoadId(currentRoad.getId());
        warning.setLongitude(tempCarKRoad.getLng());
        warning.setLatitude(tempCarKRoad.getLat());
        String orientationName = "";
        for (SystemConfig systemConfig : orientationConfigList) {
            if (Integer.parseInt(systemConfig.getConfigValue()) == warning.getOrientation()) {
                orientationName = systemConfig.getConfigName();
            }
        }
        String warningTypeName = "";
        // Types 1 to 7 get bracketed labels. Any other type leaves the label empty, so the message
        // starts with the orientation name.
        if (warning.getType() == 1) {
            warningTypeName = "[单车停车预警]";
        } else if (warning.getType() == 2) {
            warningTypeName = "[多车停车预警]";
        } else if (warning.getType() == 3) {
            warningTypeName = "[多车缓行预警]";
        } else if (warning.getType() == 4) {
            warningTypeName = "[多车拥堵预警]";
        } else if (warning.getType() == 5) {
            warningTypeName = "[单车慢速预警]";
        } else if (warning.getType() == 6) {
            warningTypeName = "[短时多车缓慢预警]";
        } else if (warning.getType() == 7) {
            warningTypeName = "[地灾引起重大事件]";
        }

        // speed must be present. It is truncated to whole km/h in the text, so 38.7 shows as 38.
        warning.setMessage(warningTypeName + orientationName + warning.getWarningArea() +
                "平均速度" + warning.getSpeed().intValue() + "km/h");
        // The stored distance becomes the K row's start distance, replacing the parsed value.
        // endTime and createTime copy dataTime, so the record appears created at event time.
        warning.setDistance(tempCarKRoad.getDistance());
        warning.setEndTime(warning.getDataTime());
        warning.setCreateTime(warning.getDataTime());

        boolean sendFlag = false;
        // An incoming id of 1 only signals that the warning should be pushed. The id is nulled
        // before the insert so a new one is assigned, and the tracks below reference that new id.
        if (Long.valueOf(1).equals(warning.getId())) {
            sendFlag = true;
        }
        //新增事件
        warning.setId(null);
        expWarningMapper.insert(warning);

        // Synthetic speeds fall linearly over 20 points (19 steps) from a random start to the
        // warning speed. The start is Math.random() * 21, truncated, plus 80, giving 80 to 100.
        // With start 95 and end 38 the step is 3, and the list runs 95, 92, down to 41, 38.
        int randomSpeed = (int) (Math.random() * (100 - 80 + 1)) + 80;
        int endSpeed = warning.getSpeed().intValue();  // 结束速度
        double step = (randomSpeed - endSpeed) / 19.0;  // 每次递减量

        List<Integer> speedList = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            int speed = (int) Math.round(randomSpeed - i * step);  // 四舍五入取整
            speedList.add(speed);
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Each point sits 7 m further back than the next and one second earlier. Point 0 is at
        // distance d and dataTime minus 20 s; point 19 is at d - 133 and dataTime minus 1 s. All
        // points share one fixed id string and the warning's tempId.
        for (int i = 0; i < 20; i++) {
            CarTrack track = new CarTrack();
            track.setId("8766");
            track.setSpeed(speedList.get(i).floatValue());
            track.setExpWarningId(warning.getId());
            track.setDistance(warning.getDistance() - i * 7);
            track.setCurrentTimeStr(warning.getDataTime().minusSeconds(20 - i).format(formatter));
            for (SystemConfig systemConfig : orientationConfigList) {
                if (Integer.parseInt(systemConfig.getConfigValue()) == warning.getOrientation()) {
                    track.setOrientationName(systemConfig.getConfigName());
                }
            }
            track.setRealKName(warning.getWarningArea());
            track.setTempId(randomString);
            track.setExtendedTag(0);
            track.setWidth(10f);
            track.setStartx(warning.getDistance());
            track.setEndx(warning.getDistance());
            track.setConf(0.89);

            carTrackMapper.insert(track);
        }

        // The push happens after the tracks are stored. A push failure is rethrown unchecked, but
        // the warning and tracks are already inserted by then.
        if (sendFlag) {
            try {
                warningSocketHandler.sendExpWarning(JSON.toJSONString(warning));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return ResponseResult.success();
    }

    /**
     * Returns the same type-1 K rows in id order that the dashboard and warning endpoints use.
     */
    @GetMapping("/kList")
    public ResponseResult getKList() {
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1)
                .orderByAsc(CarKRoad::getId));
        return ResponseResult.success(carKRoadList);
    }

    /**
     * One RestTemplate with default settings serves both video relays. Each relay builds its
     * upstream URL by appending a fixed stream path to liveVideoUrl.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    @Value("${custom-config.live-video-url}")
    private String liveVideoUrl;

    /**
     * Relays the k323 live stream. Every incoming header is copied onto the upstream GET, and the
     * upstream status, headers and body are written straight to the servlet response, so the body
     * is never held whole in memory and the method returns nothing.
     */
    @GetMapping("/camera/k323")
    public void proxyVideoStream323(@RequestHeader HttpHeaders headers,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {
        String videoUrl = liveVideoUrl + "/k323.live.mp4";
        // 转发请求并直接写入响应流
        restTemplate.execute(
                URI.create(videoUrl),
                HttpMethod.GET,
                requestCallback(headers),
                responseExtractor(response)
        );
    }

    /**
     * Same relay for the k328 stream; only the path appended to liveVideoUrl differs.
     */
    @GetMapping("/camera/k328")
    public void proxyVideoStream328(@RequestHeader HttpHeaders headers,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {
        String videoUrl = liveVideoUrl + "/k328.live.mp4";
        // 转发请求并直接写入响应流
        restTemplate.execute(
                URI.create(videoUrl),
                HttpMethod.GET,
                requestCallback(headers),
                responseExtractor(response)
        );
    }

    /**
     * Reference for test1: a target is accepted only when its scheme, host and port equal this
     * URL's.
     */
    @Value("${custom-config.video-check-url}")
    private String videoCheckUrl;

    /**
     * Sends a fixed test event to the given URL and reports whether the call returned a 2xx
     * status. HttpUrl.port() yields the scheme's default port when none is written, so a URL
     * without a port matches the same URL with that default port. An unparsable url gives null and
     * is rejected. An invalid videoCheckUrl makes HttpUrl.get throw.
     */
    @GetMapping("/test1")
    public ResponseResult test1(@RequestParam String url) {
        // 测试事件只发往预警核查服务
        HttpUrl target = HttpUrl.parse(url);
        HttpUrl checkServer = HttpUrl.get(videoCheckUrl);
        if (target == null || !target.scheme().equals(checkServer.scheme()) || !target.host().equals(checkServer.host()) || target.port() != checkServer.port()) {
            return ResponseResult.error("调用失败:只能发往预警核查服务");
        }
        // A client is built for each call with the same 3-second connect, read and write limits.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();

        JSONObject jsonObject = new JSONObject();
        // The payload is constant (type 7, distance 200); only the target URL varies between
        // calls.
        jsonObject.set("type", 7);
        jsonObject.set("createTime", "2025-10-10 12:00:00");
        jsonObject.set("distance", 200);


        okhttp3.RequestBody body = okhttp3.RequestBody.create(
                jsonObject.toString(),
                okhttp3.MediaType.get("application/json;charset=utf-8")
        );
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // try-with-resources closes the response. isSuccessful covers codes 200 to 299, and any
        // exception, a timeout included, becomes an error result carrying its message.
        try (Response response = client.newCall(request).execute()) {

            // 处理响应
            if (response.isSuccessful()) {
                return ResponseResult.success();
            } else {
                return ResponseResult.error("调用失败:" + response.code());
            }
        } catch (Exception e) {
            return ResponseResult.error("调用失败:" + e.getMessage());
        }

    }

    /**
     * Copies every value of every incoming header one at a time, so multi-valued headers keep all
     * their values on the upstream request.
     */
    private RequestCallback requestCallback(HttpHeaders headers) {
        return clientHttpRequest -> {
            // 设置请求头
            headers.forEach((key, value) -> {
                for (String s : value) {
                    clientHttpRequest.getHeaders().add(key, s);
                }
            });
        };
    }

    /**
     * The upstream status is written as a raw int, so non-standard codes pass through unchanged;
     * headers are then copied and the body streamed.
     */
    private ResponseExtractor<Void> responseExtractor(HttpServletResponse response) {
        return clientHttpResponse -> {
            // 设置响应状态和头信息
            response.setStatus(clientHttpResponse.getRawStatusCode());
            // Transfer-Encoding is skipped because it describes the framing of the upstream
            // connection, and the servlet container sets its own when writing this response.
            clientHttpResponse.getHeaders().forEach((key, value) -> {
                // 排除某些头信息
                if (!"Transfer-Encoding".equalsIgnoreCase(key)) {
                    value.forEach(headerValue -> response.addHeader(key, headerValue));
                }
            });

            // 直接转发响应体流
            StreamUtils.copy(clientHttpResponse.getBody(), response.getOutputStream());
            // The Void extractor has nothing to return, since the body is already copied;
            // StreamUtils.copy leaves both streams open.
            return null;
        };
    }
}
