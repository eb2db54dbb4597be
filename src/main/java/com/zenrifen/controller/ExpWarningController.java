/*
 * Serves warning endpoints under `expWarning`. A warning id can have a row in the main table, the
 * temp table, or both. `updateImage` and `sure` update every row found. `image` builds a
 * date-based directory from the warning's `dataTime` and streams the matching file. `video/add`
 * builds a roadside-parking warning from a camera matched by name, a road marker chosen by the
 * camera's distance and the configured file location. It stores the warning, then pushes it as
 * JSON over the websocket handler.
 */
package com.zenrifen.controller;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrifen.mapper.CameraMapper;
import com.zenrifen.mapper.CarKRoadMapper;
import com.zenrifen.mapper.ExpWarningMapper;
import com.zenrifen.mapper.ExpWarningTempMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.modal.dto.VideoWarning;
import com.zenrifen.modal.entity.Camera;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.ExpWarningTemp;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.utils.GeoUtil;
import com.zenrifen.utils.ResponseResult;
import com.zenrifen.websocket.WarningSocketHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("expWarning")
public class ExpWarningController {

    @Resource
    private ExpWarningMapper expWarningMapper;
    @Resource
    private ExpWarningTempMapper expWarningTempMapper;
    @Resource
    private CameraMapper cameraMapper;
    @Resource
    private CarKRoadMapper carKRoadMapper;
    @Resource
    private WarningSocketHandler warningSocketHandler;
    @Resource
    private SystemConfigMapper systemConfigMapper;
    /**
     * Selects the image directory layout used by `getImage`: 1 gives one template, 2 gives two,
     * and any other value makes `getImage` answer 400.
     */
    @Value("${custom-config.app-type}")
    private int appType;

    /**
     * 更新预警截图地址
     *
     * @param imageName 截图名称
     * @param id        预警id
     */
    @GetMapping("/updateImage")
    public ResponseResult updateImage(@RequestParam String imageName, @RequestParam Long id) {
        // Each table is checked independently and each row found is updated. Success is returned
        // even if neither table holds the id.
        ExpWarning expWarning = expWarningMapper.selectById(id);

        //正式表
        if (expWarning != null) {
            expWarning.setImagePath(imageName);
            expWarningMapper.updateById(expWarning);
        }

        //临时表
        ExpWarningTemp expWarningTemp = expWarningTempMapper.selectById(id);
        if (expWarningTemp != null) {
            expWarningTemp.setImagePath(imageName);
            expWarningTempMapper.updateById(expWarningTemp);
        }
        System.out.println(imageName);
        System.out.println(id);
        return ResponseResult.success();
    }

    /**
     * 根据预警id获取图片
     */
    @GetMapping("/image")
    public ResponseEntity<InputStreamResource> getImage(@RequestParam Long id) {

        List<String> imagePathTemplates = new ArrayList<>();
        // The words year, month and day in these templates are placeholders replaced by the
        // warning date below.
        if (appType == 1) {
            imagePathTemplates.add("Z:\\year\\month\\day\\combine");
        } else if (appType == 2) {
            imagePathTemplates.add("//192.168.1.18/eventImage/left/year/month/day");
            imagePathTemplates.add("//192.168.1.18/eventImage/right/year/month/day");
        } else {
            return ResponseEntity.badRequest().build();
        }

        //存储dataTime
        LocalDateTime time = null;

        //从event获取
        ExpWarning expWarning = expWarningMapper.selectById(id);
        // The main table takes precedence, and the temp table is read only when no main row
        // exists. A row with a null `dataTime` also ends in 404.
        if (expWarning != null) {
            time = expWarning.getDataTime();
        } else {
            //从临时表中获取
            ExpWarningTemp expWarningTemp = expWarningTempMapper.selectById(id);
            if (expWarningTemp != null) {
                time = expWarningTemp.getDataTime();
            }
        }
        if (time == null) {
            System.err.println("time is null");
            return ResponseEntity.notFound().build();
        }

        // 处理路径：将模板中的占位符替换为实际的年月日
        // 假设目录格式为 year/month/day
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Month and day come out zero-padded to two digits, so a date in month 3 fills "month"
        // with "03".
        String timeStr = time.format(formatter);

        // 生成所有可能的目录路径
        List<Path> candidateDirs = imagePathTemplates.stream()
                .map(template -> template.replace("year", timeStr.split("-")[0])
                        .replace("month", timeStr.split("-")[1])
                        .replace("day", timeStr.split("-")[2]))
                .map(Paths::get)
                .collect(Collectors.toList());

        // 在所有候选目录中搜索文件名以id开头的文件
        Path targetFile = null;
        // Directories are searched in template order and the first match stops the search, so with
        // `appType` 2 the left directory wins over the right.
        for (Path dir : candidateDirs) {
            if (Files.exists(dir) && Files.isDirectory(dir)) {
                try (Stream<Path> paths = Files.list(dir)) {
                    // Matches files whose name up to the first underscore equals the id. For id
                    // 42, "42_a.jpg" matches but "420_a.jpg" does not. Among several matches, the
                    // pick depends on the directory listing order.
                    Optional<Path> found = paths
                            .filter(Files::isRegularFile)
                            .filter(p -> p.getFileName().toString().split("_")[0].equals(id.toString()))
                            .findFirst();
                    if (found.isPresent()) {
                        targetFile = found.get();
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // 继续尝试下一个目录
                }
            } else {
                // Logs the missing path together with its exists and isDirectory flags.
                System.err.println("目录不存在 = " + dir.toString() + Files.exists(dir) + Files.isDirectory(dir));
            }
        }

        if (targetFile == null) {
            // 如果文件不存在，返回404
            System.err.println("targetFile == null");
            return ResponseEntity.notFound().build();
        }

        // 确定文件类型
        String fileName = targetFile.getFileName().toString().toLowerCase();
        // The type comes only from the file extension, and any extension not listed below is
        // served as JPEG.
        String contentType = "image/jpeg"; // 默认
        if (fileName.endsWith(".png")) {
            contentType = "image/png";
        } else if (fileName.endsWith(".gif")) {
            contentType = "image/gif";
        } else if (fileName.endsWith(".bmp")) {
            contentType = "image/bmp";
        }

        try {
            // 读取文件并创建输入流
            InputStream inputStream = Files.newInputStream(targetFile);
            InputStreamResource resource = new InputStreamResource(inputStream);

            // `Content-Length` is the file size, and the inline disposition asks the browser to
            // display the image rather than download it.
            return ResponseEntity.ok().contentType(MediaType.parseMediaType(contentType))
                    .contentLength(Files.size(targetFile))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + targetFile.getFileName().toString() + "\"")
                    .body(resource);
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * 根据是否确认漏报
     *
     * @param id     预警id
     * @param status 1 确认，-1 误报
     */
    @GetMapping("/sure")
    public ResponseResult sureExpWarning(@RequestParam Long id, @RequestParam Integer status) {
        // Both tables are read because warnings not from the current day live in the temp table.
        ExpWarning expWarning = expWarningMapper.selectById(id);
        // 非当天的预警在临时表中
        ExpWarningTemp expWarningTemp = expWarningTempMapper.selectById(id);
        if (expWarning == null && expWarningTemp == null) {
            return ResponseResult.error("未找到预警");
        }
        // Status 1 maps `videoCheck` to 3 and -1 maps it to 2. Any other status reaches both
        // setters as null.
        Integer videoCheck = null;
        // 漏报预警进行确认操作
        if (status == 1) {
            videoCheck = 3;
        }
        // 误报
        if (status == -1) {
            videoCheck = 2;
        }
        //正式表
        if (expWarning != null) {
            expWarning.setVideoCheck(videoCheck);
            expWarningMapper.updateById(expWarning);
        }
        //临时表
        if (expWarningTemp != null) {
            expWarningTemp.setVideoCheck(videoCheck);
            expWarningTempMapper.updateById(expWarningTemp);
        }
        return ResponseResult.success();
    }

    // 新增预警
    @PostMapping("/video/add")
    public ResponseResult addVideo(@RequestBody VideoWarning videoWarning) {
        // 查询球机信息
        List<Camera> cameraList = cameraMapper.selectList(Wrappers.<Camera>lambdaQuery());
        // All cameras are loaded and filtered in memory, taking the first whose name equals the
        // request's `cameraName` exactly.
        Optional<Camera> optionalCamera = cameraList.stream().filter(camera -> videoWarning.getCameraName().equals(camera.getName())).findFirst();
        if (!optionalCamera.isPresent()) {
            return ResponseResult.error("未找到球机");
        }
        // 按名称匹配球机，取第一个
        Camera camera = optionalCamera.get();
        // Only type-1 road markers, ordered by ascending id, are passed with the camera's distance
        // to `GeoUtil`. The chosen marker supplies the warning's longitude, latitude and area
        // name.
        List<CarKRoad> carKRoadList = carKRoadMapper.selectList(Wrappers.<CarKRoad>lambdaQuery().eq(CarKRoad::getType, 1).orderByAsc(CarKRoad::getId));
        // 匹配车道
        CarKRoad carKRoad = GeoUtil.getCarKRoadByDistance(camera.getDistance(), carKRoadList);
        // The `fileLocation` config value prefixes the video and image ids below.
        SystemConfig fileConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "fileLocation"));
        // 添加预警
        ExpWarning expWarning = new ExpWarning();
        // Type 1, speed 30.0, state 0 and `videoCheck` 3 are fixed for every warning created here.
        // `videoCheck` 3 is the same value `sure` writes for a confirmed warning.
        expWarning.setType(1);
        expWarning.setSpeed(30.0f);
        expWarning.setLongitude(carKRoad.getLng());
        expWarning.setLatitude(carKRoad.getLat());
        expWarning.setWarningArea(carKRoad.getKName());
        expWarning.setDistance(camera.getDistance());
        expWarning.setOrientation(camera.getOrientation());
        if (videoWarning.getVideoId() != null) {
            // Joined with a slash, so a config value D and video id V give "D/V". The image path
            // is built the same way.
            expWarning.setVideoPath(fileConfig.getConfigValue() + "/" + videoWarning.getVideoId());
        }
        if (videoWarning.getImageId() != null) {
            expWarning.setImagePath(fileConfig.getConfigValue() + "/" + videoWarning.getImageId());
        }
        expWarning.setMessage("[路边停车预警]" + camera.getName());
        // Each timestamp calls `now()` separately, so `dataTime`, `endTime` and `createTime` can
        // differ by a few moments.
        expWarning.setDataTime(LocalDateTime.now());
        expWarning.setEndTime(LocalDateTime.now());
        expWarning.setState(0);
        expWarning.setVideoCheck(3);
        expWarning.setCreateTime(LocalDateTime.now());
        // The insert runs before the broadcast, so the JSON carries any fields the insert fills
        // into the entity.
        expWarningMapper.insert(expWarning);
        try {
            // A send failure is rethrown unchecked, so the request fails even though the warning
            // row has already been inserted.
            warningSocketHandler.sendExpWarning(JSON.toJSONString(expWarning));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ResponseResult.success();
    }
}
