/*
 * MyBatis-Plus entity for a road section checkpoint; Lombok @Data supplies accessors, and columns
 * map from fields except those marked exist = false.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

/**
 * 目标车辆切换到指定子路段信息
 */
@Data
public class CarKRoad {

    // -------------------路段卡口 数据库----------------------
    // 数据库routeId
    private Integer id;
    // 路段名称
    @TableField("kName")
    private String kName;
    // 真实名称方便查询
    @TableField(exist = false)
    private String realKName;
    private Double lng;
    private Double lat;
    // 距离起点
    private Integer distance;
    // 距离终点
    @TableField("distanceEnd")
    private Integer distanceEnd;
    @TableField("k_tag")
    private String kTag;
    /**
     * These exist = false fields have no table column and live only in memory; counters start at
     * zero and congestionLevel starts at 3 until code sets them.
     */
    @TableField(exist = false)
    private int carCount = 0;
    @TableField(exist = false)
    private int sumSpeed = 0;
    @TableField(exist = false)
    private int aveSpeed = 0;
    @TableField(exist = false)
    private int congestionLevel = 3;
    // 方向
    private int orientation;
    // 路段类型
    private int type;
}
