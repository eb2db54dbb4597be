/*
 * Exposes maintenance and diagnostic HTTP endpoints under "util". They cover a health check, a
 * home-page payload read from a classpath JSON file, and a heap-size report. Other endpoints
 * rebuild the camera and road-segment tables from local text and Excel files, strip per-car detail
 * from cached daily road statistics in Redis, replay logged track records into the track service,
 * start camera streams over an index range, and swap the two halves of road names. Handlers share
 * only the injected mappers and services and keep no state between calls. test6 depends on
 * getCellValueAsString to turn spreadsheet cells into text before parsing.
 */
package com.zenrifen.controller;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrifen.camera.Gb28181SipService;
import com.zenrifen.mapper.CameraMapper;
import com.zenrifen.mapper.CarKRoadMapper;
import com.zenrifen.mapper.DataLogMapper;
import com.zenrifen.mapper.RoadInfoMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.dto.CarTrackDTO;
import com.zenrifen.modal.entity.Camera;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.DataLog;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.RoadInfo;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.modal.vo.FakeHomeData;
import com.zenrifen.service.CarTrackV2Service;
import com.zenrifen.utils.ResponseResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("util")
public class UtilController {

    @Resource
    private CarKRoadMapper carKRoadMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;
    @Resource
    private CameraMapper cameraMapper;
    /**
     * Raw template used only for opsForValue get/set of JSON strings under date-based keys in
     * test2.
     */
    @Resource
    private RedisTemplate redisTemplate;
    @Resource
    private Gb28181SipService gb28181SipService;
    @Resource
    private DataLogMapper dataLogMapper;
    @Resource
    private CarTrackV2Service carTrackV2Service;
    @Resource
    private RoadInfoMapper roadInfoMapper;

    @GetMapping("healthy")
    public ResponseResult healthy() {
        return ResponseResult.success();
    }

    @GetMapping("/allTrack")
    public ResponseResult allTrack() {

        // 方向信息
        List<SystemConfig> orientationConfigs = systemConfigMapper.selectList(
                Wrappers.<SystemConfig>lambdaQuery()
                        .eq(SystemConfig::getConfigType, "orientation")
                        .orderByAsc(SystemConfig::getConfigSort)
        );

        // A missing singleStopSpeed config row makes selectOne return null and the request fails
        // here, before the directory is listed; a non-numeric value fails in parseInt the same
        // way.
        List<CarKRoad> carKRoads = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId));
        SystemConfig singleStopSpeedConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "singleStopSpeed"));
        int singleStopSpeed = Integer.parseInt(singleStopSpeedConfig.getConfigValue());

        Path dir = Paths.get("/Users/devuser/Desktop/15");
        List<String> fileNameList = new ArrayList<>();

        // Any file whose name contains "png" anywhere is collected, not only names ending in it;
        // an unreadable or missing directory is logged and an empty list is returned as success.
        try (Stream<Path> stream = Files.list(dir)) {
            stream.forEach(path -> {
                if (path.getFileName().toString().contains("png")) {
                    fileNameList.add(path.getFileName().toString());
                }
            });
        } catch (IOException e) {
            System.err.println("无法访问目录: " + dir.toString() + "，因为：" + e.getMessage());
        }

        return ResponseResult.success(fileNameList);
    }

    @PostMapping("/getFakeHomeData")
    public ResponseResult getFakeHomeData() throws IOException {

        // 创建ObjectMapper实例
        ObjectMapper mapper = new ObjectMapper();

        // 读取JSON文件
        ClassPathResource resource = new ClassPathResource("data.json");

        // 将JSON映射到Java对象
        FakeHomeData homeData = mapper.readValue(resource.getInputStream(), FakeHomeData.class);
        // A missing data.json or JSON that does not map onto FakeHomeData throws IOException out
        // of the handler instead of returning an error result.
        return ResponseResult.success(homeData);
    }


    @GetMapping("test1")
    public ResponseResult test1() {

        // 文件路径
        String filePath = "/Users/devuser/Work/project/paltform-java/doc/camera.txt";

        // 正则表达式模式
        Pattern pattern = Pattern.compile("DeviceID:\\s*(\\S+)\\s*\\|\\s*Name:\\s*(.+)$");


        // Every line of the text file is read before the table is touched, so a read failure
        // returns an error and leaves the existing cameras in place.
        try {
            // 读取文件所有行
            List<String> lines = Files.readAllLines(Paths.get(filePath));
            // Empties the whole camera table so the file becomes the complete camera list.
            cameraMapper.delete(Wrappers.<Camera>lambdaQuery());
            for (String line : lines) {
                Matcher matcher = pattern.matcher(line.trim());
                // Lines not matching "DeviceID: <id> | Name: <name>" are skipped silently;
                // matching is done on the trimmed line and the name runs to end of line.
                if (matcher.matches()) {
                    String deviceId = matcher.group(1);
                    String name = matcher.group(2);
                    System.out.println("DeviceID: " + deviceId + " | Name: " + name);
                    Camera camera = new Camera();
                    camera.setAddress("http://203.0.113.10:99/rtp/" + deviceId + ".live.mp4");
                    // The id is the matched line's 1-based position in the file, so ids follow
                    // file order and can have gaps where lines did not match.
                    camera.setId(lines.indexOf(line) + 1);
                    camera.setDeviceId(deviceId);
                    // The orientation markers are checked in turn; a name containing neither
                    // leaves orientation unset.
                    if (name.contains("金向")) {
                        camera.setOrientation(-1);
                    }
                    if (name.contains("宁向")) {
                        camera.setOrientation(1);
                    }
                    // Strips the road code and both orientation markers, then keeps the text
                    // before the first "_" and then before the first "-", e.g. "K12+300_a" becomes
                    // "K12+300".
                    camera.setName(name.replace("G1512", "").replace("金向", "").replace("宁向", "").split("_")[0].split("-")[0]);
                    String kMarker = camera.getName();
                    // 去除起始的 'K' 并去除前后空白
                    String rest = kMarker.substring(1).trim();
                    // 按照 '+' 分割
                    String[] parts = rest.split("\\+");
                    int kilometers = Integer.parseInt(parts[0].trim());
                    int meters = Integer.parseInt(parts[1].trim());
                    // 转换为米
                    camera.setDistance(kilometers * 1000 + meters);

                    // The stored name is rebuilt from the raw name, so unlike the one used for
                    // distance it keeps any orientation marker.
                    camera.setName(name.replace("G1512", "").split("_")[0].split("-")[0]);
                    cameraMapper.insert(camera);
                }
            }
        } catch (IOException e) {
            System.err.println("读取文件失败: " + e.getMessage());
            return ResponseResult.error("读取文件失败: " + e.getMessage());
        }
        return ResponseResult.success();
    }


    @GetMapping("test2")
    public ResponseResult test2() {
        int[] orientationArray = {-1, 1};
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Walks the 29 days before today; today's keys are never touched.
        for (int i = 1; i < 30; i++) {
            LocalDateTime yesterday = LocalDateTime.now().minusDays(i);
            // Day-level key "<yyyy-MM-dd>-roadInfoList"; a missing key is skipped.
            Object newRoadInfoListObject = redisTemplate.opsForValue().get(yesterday.format(dateFormatter) + "-roadInfoList");
            if (newRoadInfoListObject != null) {
                List<RoadInfo> roadInfoList = JSON.parseArray(newRoadInfoListObject.toString(), RoadInfo.class);
                roadInfoList.forEach(roadInfo -> {
                    // Clears each road's day-level temp id set and every hour's id set and car
                    // list, keeping the other aggregated fields, then writes the list back under
                    // the same key.
                    roadInfo.getDayCarTempIdSet().clear();
                    for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                        hourItem.getTempIdSet().clear();
                        hourItem.getCarItemList().clear();
                    }
                });
                redisTemplate.opsForValue().set(yesterday.format(dateFormatter) + "-roadInfoList", JSONUtil.toJsonStr(roadInfoList));
            }

            // Per-orientation keys "<-1|1>-roadInfoList-<date>" are trimmed the same way; the next
            // loop does the same for the "customRoadInfoList" keys.
            for (int orientation : orientationArray) {

                Object roadInfoListObject = redisTemplate.opsForValue().get(orientation + "-roadInfoList-" + yesterday.format(dateFormatter));
                if (roadInfoListObject != null) {
                    List<RoadInfo> roadInfoList = JSONUtil.toList(roadInfoListObject.toString(), RoadInfo.class);
                    for (RoadInfo roadInfo : roadInfoList) {
                        for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                            hourItem.getTempIdSet().clear();
                            hourItem.getCarItemList().clear();
                        }
                        roadInfo.getDayCarTempIdSet().clear();
                    }
                    redisTemplate.opsForValue().set(orientation + "-roadInfoList-" + yesterday.format(dateFormatter), JSONUtil.toJsonStr(roadInfoList));
                }
            }

            for (int orientation : orientationArray) {
                Object roadInfoListObject = redisTemplate.opsForValue().get(orientation + "-customRoadInfoList-" + yesterday.format(dateFormatter));
                if (roadInfoListObject != null) {
                    List<RoadInfo> roadInfoList = JSONUtil.toList(roadInfoListObject.toString(), RoadInfo.class);
                    for (RoadInfo roadInfo : roadInfoList) {
                        for (RoadInfo.HourItem hourItem : roadInfo.getHourItemList()) {
                            hourItem.getTempIdSet().clear();
                            hourItem.getCarItemList().clear();
                        }
                        roadInfo.getDayCarTempIdSet().clear();
                    }
                    redisTemplate.opsForValue().set(orientation + "-customRoadInfoList-" + yesterday.format(dateFormatter), JSONUtil.toJsonStr(roadInfoList));
                }
            }
        }
        return ResponseResult.success();
    }

    @GetMapping("test3")
    public ResponseResult test3(@RequestParam Long id) {
        // Builds a minimal warning with distance 5000 and the caller's id, then hands it to the
        // SIP service's recording routine.
        ExpWarning expWarning = new ExpWarning();
        expWarning.setDistance(5000);
        expWarning.setId(id);
        gb28181SipService.recording(expWarning);
        return ResponseResult.success();
    }

    // 按时间段重放数据日志
    @GetMapping("test4")
    public ResponseResult test4() {

        // A fixed replay window on one day, from 13:59:00 to 17:05:00; only date and time fields
        // are set, the rest come from now().
        LocalDateTime start = LocalDateTime.now().withDayOfMonth(23).withMonth(10).withYear(2025).withHour(13).withMinute(59).withSecond(0).withNano(0);
        LocalDateTime end = LocalDateTime.now().withDayOfMonth(23).withMonth(10).withYear(2025).withHour(17).withMinute(5).withSecond(0).withNano(0);

        // Both bounds are inclusive.
        List<DataLog> dataLogList = dataLogMapper.selectList(Wrappers.<DataLog>lambdaQuery().ge(DataLog::getLogTime, start).le(DataLog::getLogTime, end));

        if (dataLogList == null || dataLogList.isEmpty()) {
            return ResponseResult.success();
        }

        dataLogList.forEach(log -> {

            // Each log's valueStr is parsed as a CarTrackDTO and fed through the same processing
            // path as live data, one record at a time.
            CarTrackDTO carTrackDTO = JSONUtil.toBean(log.getValueStr(), CarTrackDTO.class);

            carTrackV2Service.processData(carTrackDTO);

            try {
                // 200 ms pause between records, so 100 logs take about 20 seconds inside this
                // request; an interrupt aborts the remaining records via RuntimeException.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });

        return ResponseResult.success();
    }


    @GetMapping("test5")
    public ResponseResult test5(@RequestParam Integer start, @RequestParam Integer end) {
        // Ordered by device id so start and end address a stable position in the list.
        List<Camera> cameraList = cameraMapper.selectList(Wrappers.<Camera>lambdaQuery().orderByAsc(Camera::getDeviceId));

        for (int i = 0; i < cameraList.size(); i++) {
            // Both bounds are inclusive indices, e.g. start=2, end=4 starts streams for the third,
            // fourth and fifth cameras; out-of-range bounds simply match fewer cameras.
            if (i < start || i > end) {
                continue;
            }
            // The device id is passed as both of the first two arguments.
            gb28181SipService.startStream(cameraList.get(i).getDeviceId(), cameraList.get(i).getDeviceId(), true);
        }
        return ResponseResult.success();
    }

    // 导入路线配置信息
    @GetMapping("test6")
    public ResponseResult test6() {
        String filePath = "/Users/devuser/Desktop/road.xls";
        List<CarKRoad> list = new ArrayList<>();

        // The file is opened before anything is deleted, so a missing or unreadable file returns
        // an error and leaves the table unchanged.
        try (FileInputStream fis = new FileInputStream(filePath);
             Workbook workbook = new HSSFWorkbook(fis)) {
            // Clears every road-segment row, including both orientations, before the sheet is
            // reloaded.
            carKRoadMapper.delete(Wrappers.<CarKRoad>lambdaQuery());

            // 获取第一个工作表
            Sheet sheet = workbook.getSheetAt(0);

            for (Row row : sheet) {
                if (row == null) {
                    continue; // 跳过空行
                }

                CarKRoad carKRoad = new CarKRoad();

                StringBuilder sb = new StringBuilder();

                // 遍历前9列（A-I列）
                for (int i = 0; i < 9; i++) {
                    // 使用 MissingCellPolicy.CREATE_NULL_AS_BLANK 确保空单元格不为 null
                    Cell cell = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    String value = getCellValueAsString(cell);
                    // Column B values not exactly four characters long get "00" appended, e.g.
                    // "K12" becomes "K1200".
                    if (i == 1 && value.length() != 4) {
                        value = value + "00"; // 补齐两位
                    }
                    // Column G keeps only the part before "+", e.g. "K12+300" becomes "K12".
                    if (i == 6 && value.contains("+")) {
                        value = value.split("\\+")[0]; // 取"+"前的值
                    }
                    sb.append(value).append("   ");

                    if (i == 0) {
                        carKRoad.setId(Integer.valueOf(value));
                    }
                    if (i == 1) {
                        carKRoad.setKName(value);
                    }
                    if (i == 2) {
                        carKRoad.setLng(Double.valueOf(value));
                    }

                    if (i == 3) {
                        carKRoad.setLat(Double.valueOf(value));
                    }

                    if (i == 4) {
                        carKRoad.setDistance(Integer.valueOf(value));
                    }

                    if (i == 5) {
                        carKRoad.setDistanceEnd(Integer.valueOf(value));
                    }

                    if (i == 6) {
                        carKRoad.setKTag(value);
                    }

                    if (i == 7) {
                        carKRoad.setOrientation(Integer.valueOf(value));
                    }

                    if (i == 8) {
                        carKRoad.setType(Integer.valueOf(value));
                    }
                }

                list.add(carKRoad);
                // Each row is inserted as it is read; list keeps the same objects for the second
                // pass below.
                carKRoadMapper.insert(carKRoad);

                // 输出该行的内容
                System.out.println(sb.toString().trim());
            }

        } catch (IOException e) {
            System.err.println("读取 Excel 文件失败: " + e.getMessage());
            e.printStackTrace();
            return ResponseResult.error("读取 Excel 文件失败: " + e.getMessage());
        }


        // 以相反方向再插入一份
        for (int i = 0; i < list.size(); i++) {
            CarKRoad carKRoad = list.get(i);
            carKRoad.setOrientation(-1);
            carKRoad.setId(list.get(i).getId() + list.size());
            carKRoadMapper.insert(carKRoad);
        }


        return ResponseResult.success();
    }


    /**
     * 获取单元格的字符串表示
     *
     * @param cell 单元格
     * @return 单元格内容的字符串表示
     */
    private String getCellValueAsString(Cell cell) {
        // Null, blank, error and any other unhandled cell types all come back as "", so callers
        // never get null.
        if (cell == null) {
            return "";
        }
        // 公式单元格取其计算结果
        switch (cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
            // For formula cells the switch uses the cached result type, so the last computed value
            // is returned without re-evaluating.
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // Date-formatted numeric cells return java.util.Date.toString(), not the displayed
                // format.
                if (DateUtil.isCellDateFormatted(cell)) {
                    // 如果是日期格式
                    return cell.getDateCellValue().toString();
                } else {
                    // 处理数字格式
                    double num = cell.getNumericCellValue();
                    // Whole numbers drop the decimal part, e.g. 5.0 gives "5" while 5.5 stays
                    // "5.5", so integer columns can go straight into Integer.valueOf.
                    if (num == (long) num) {
                        return String.valueOf((long) num);
                    } else {
                        return String.valueOf(num);
                    }
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return "";
        }
    }

    @GetMapping("/car")
    public ResponseResult jvmMaxHeap() {

        // 获取最大堆内存
        long maxMemory = Runtime.getRuntime().maxMemory();

        // 转换为MB
        long maxMemoryMB = maxMemory / (1024 * 1024);

        // Bytes divided by 1048576 with integer division, e.g. 2147483648 bytes reports 2048 MB.
        System.out.println(">>> JVM Max Heap: " + maxMemoryMB + " MB");
        return ResponseResult.success(">>> JVM Max Heap: " + maxMemoryMB + " MB");
    }

    @GetMapping("/test7")
    public ResponseResult test7() {
        // Only orientation -1 rows are rewritten, in id order.
        List<RoadInfo> roadInfoList = roadInfoMapper.selectList(Wrappers.<RoadInfo>lambdaQuery().eq(RoadInfo::getOrientation, -1).orderByAsc(RoadInfo::getId));
        roadInfoList.forEach(item -> {
            System.out.println(item.getRoadName());
            // Swaps the parts on either side of the first "至", e.g. "A至B" becomes "B至A"; any third
            // part is dropped, and a name with no "至" throws, stopping the loop with earlier rows
            // already updated.
            item.setRoadName(item.getRoadName().split("至")[1] + "至" + item.getRoadName().split("至")[0]);
            roadInfoMapper.updateById(item);
        });
        return ResponseResult.success();
    }

}
