/*
 * Row for one camera; recording picks cameras by distance and orientation and uses deviceId as
 * both SIP device and channel.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 球机（GB28181通道）
 */
@Data
public class Camera {
    @TableId
    private Integer id;
    private String deviceId;
    private String name;
    private String address;
    // 距起点距离
    private Integer distance;
    // 方向
    private Integer orientation;
}
