/*
 * Holds one tracked-target record mapped to a table row through MyBatis-Plus, with speed,
 * distance, heading, position, start and end coordinates, confidence and an expWarningId pointing
 * to a warning record. Lombok @Data generates the getters, setters, equals, hashCode and toString,
 * and Serializable lets instances go through Java serialization.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
public class CarTrack  implements Serializable {

    private String id;

    /**
     * The primary key is trackId, not id, so MyBatis-Plus treats the String id as an ordinary
     * column.
     */
    @TableId
    private Long trackId;

    /**
     * 速度
     */
    private Float speed;

    /**
     * 距离
     */
    private Integer distance;

    /**
     * 方向
     */
    private Integer orientation;

    /**
     * The explicit column names in this class replace the names the mapper would derive from the
     * field names.
     */
    @TableField(value = "orientation_name")
    private String orientationName;

    /**
     * 时间戳
     */
    @TableField(value = "currentTime")
    private LocalDateTime currentTime;

    /**
     * The time is stored twice, as a LocalDateTime in currentTime and as text here, and nothing in
     * this class keeps the two in step.
     */
    @TableField(value = "current_time_str")
    private String currentTimeStr;

    @TableField(value = "create_time")
    private LocalDateTime createTime;

    /**
     * 关键字
     */
    @TableField(value = "k_name")
    private String kName;

    @TableField(value = "real_k_name")
    private String realKName;

    /**
     * 经度
     */
    private Double longitude;

    /**
     * 纬度
     */
    private Double latitude;

    @TableField(value = "temp_id")
    private String tempId;

    /**
     * 距离直方图
     */
    private String disHun;

    /**
     * 宽度
     */
    private Float width;

    /**
     * 幅度
     */
    private Float amp;

    /**
     * 扩展标签
     */
    @TableField(value = "extended_tag")
    private Integer extendedTag;

    /**
     * 起点x
     */
    private Integer startx;

    /**
     * 起点y
     */
    private Integer starty;

    /**
     * 终点x
     */
    private Integer endx;

    /**
     * 终点y
     */
    private Integer endy;

    /**
     * 置信度
     */
    private Double conf;

    /**
     * 扩展的距离
     */
    private Double extendx;

    /**
     * 距离差
     */
    @TableField(value = "diff_distance")
    private Integer diffDistance;

    /**
     * 报警id
     */
    @TableField(value = "exp_warning_id")
    private Long expWarningId;

}
