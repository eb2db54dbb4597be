package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 预警事件，当天的在exp_warning，往日的在exp_warning_temp
 */
@Data
public class ExpWarning {
    /**
     * Filled by the database on insert, so callers can read it right after.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String tempId;//车辆编号
    private Integer type;//预警类型
    private Float speed;//速度
    private Integer fix;//0 no 1 start fix 2 end fix
    private String warningArea;//预警路段
    private Integer roadId;//路段id
    private Integer upgrade;//是否已升级为多车事件
    private Double longitude;
    private Double latitude;
    private String message;
    private Integer orientation;//方向
    private Integer state;//处理状态
    private Integer positive;//是否真的有问题
    private Integer distance;//距起点距离
    private String imagePath;
    private String videoPath;
    private Integer videoCheck;//视频复核结果
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dataTime;//数据时间
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;
}
