/*
 * Exposes HTTP endpoints under "gb28181" for camera streaming and traffic events. Start, stop and
 * catalog requests go to the injected SIP service, and a boolean result becomes a success or error
 * response. Camera and traffic event data is read and written through MyBatis-Plus mappers. Video
 * files are served only if they lie inside the folder named by the "fileLocation" system config
 * row.
 */
package com.zenrifen.camera;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrifen.mapper.CameraMapper;
import com.zenrifen.mapper.SystemConfigMapper;
import com.zenrifen.mapper.TrafficEventMapper;
import com.zenrifen.modal.entity.Camera;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.modal.entity.TrafficEvent;
import com.zenrifen.utils.ResponseResult;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("gb28181")
public class Gb28181Controller {

    @Autowired
    private Gb28181SipService sipService;

    @Resource
    private CameraMapper cameraMapper;
    @Resource
    private TrafficEventMapper trafficEventMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;

    /**
     * 手动开始视频流
     * @param deviceId 摄像头编码
     * @return 是否开始成功
     */
    @GetMapping("/start/{deviceId}")
    public ResponseResult startStream(@PathVariable String deviceId) {
        // 发送 INVITE 指令
        boolean success = sipService.startStream(deviceId, deviceId, false);
        // A false result becomes a generic error response carrying no detail.
        return success ? ResponseResult.success() : ResponseResult.error();
    }

    /**
     * 停止视频流
     * @param deviceId 设备id
     *  @return 是否停止成功
     */
    @GetMapping("/stop/{deviceId}")
    public ResponseResult stopStream(@PathVariable String deviceId) {
        boolean success = sipService.stopStream(deviceId);
        return success ? ResponseResult.success() : ResponseResult.error();
    }

    @GetMapping("/camera/list")
    public ResponseResult cameraList() {
        // Returns every camera row, sorted by name ascending, with no paging.
        List<Camera> cameraList = cameraMapper.selectList(Wrappers.<Camera>lambdaQuery().orderByAsc(Camera::getName));
        return ResponseResult.success(cameraList);
    }

    @GetMapping("/video")
    public ResponseEntity<?> serveSimpleVideo(@RequestParam String videoPath) {

        File videoFile = new File(videoPath);
        // 只提供录像目录内的文件
        SystemConfig fileConfig = systemConfigMapper.selectOne(Wrappers.<SystemConfig>lambdaQuery().eq(SystemConfig::getConfigType, "fileLocation"));
        // Normalizing removes "." and ".." segments, so a path such as folder/../other/x.mp4
        // resolves outside the folder and fails the check. A relative videoPath is resolved
        // against the process working directory.
        Path folder = Paths.get(fileConfig.getConfigValue()).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /data/rec2/a.mp4 does not match the
        // folder /data/rec. A file outside the folder and a missing file both give a 404, so the
        // caller cannot tell them apart.
        if (!videoFile.toPath().toAbsolutePath().normalize().startsWith(folder) || !videoFile.exists()) {
            return ResponseEntity.notFound().build();
        }

        // The content type is always video/mp4, whatever the file's extension.
        return ResponseEntity.ok()
                .header("Content-Type", "video/mp4")
                .body(new FileSystemResource(videoFile));
    }

    @GetMapping("/trafficEventList")
    public ResponseResult getTrafficEventList(@RequestParam int pageNo,
                                              @RequestParam int pageSize) {
        // MyBatis-Plus page numbers start at 1. For example, pageNo=2 and pageSize=10 ask for rows
        // 11–20 of the newest-first list.
        Page<TrafficEvent> page = new Page<>(pageNo, pageSize);
        IPage<TrafficEvent> trafficEventIPage = trafficEventMapper.selectPage(page, Wrappers.<TrafficEvent>lambdaQuery()
                .orderByDesc(TrafficEvent::getCreateTime));
        return ResponseResult.success(trafficEventIPage);
    }

    @GetMapping("/sendCatalogQuery")
    public ResponseResult sendCatalogQuery() throws Exception {
        // Success is returned once the call comes back without throwing. Any exception leaves the
        // handler unhandled.
        sipService.sendCatalogQuery();
        return ResponseResult.success();
    }

    @PostMapping ("/addTraffic")
    public ResponseResult addTraffic (@RequestBody TrafficEvent trafficEvent){
        // Any createTime sent by the client is overwritten with the server clock, so list ordering
        // follows insert time.
        trafficEvent.setCreateTime(LocalDateTime.now());
        trafficEventMapper.insert(trafficEvent);
        return ResponseResult.success();
    }
}
