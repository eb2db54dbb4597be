/*
 * Describes one monitored road segment as a MyBatis-Plus entity. The first eight fields map to
 * table columns, while every field marked exist = false is left out of SQL and only holds
 * in-memory daily, real-time, hourly and speed-bucket statistics, which start as zero, empty
 * collections or null. Lombok @Data generates accessors, equals, hashCode and toString over all
 * fields, so equality and hashing depend on the counters and collections as well as the id.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Persisted fields are boxed Integers and stay null when a column has no value. The statistic
 * fields are primitives or ready-made collections, so callers can add to them without null checks.
 * roadStatus starts at 3, and the passable and congestion times start as null.
 */
@Data
public class RoadInfo {
    /**
     * 主键
     */
    @TableId
    private Integer id;
    /**
     * 道路名称
     */
    private String roadName;
    /**
     * 道路关键字
     */
    private String roadKey;
    /**
     * 道路排序
     */
    private Integer roadSort;
    /**
     * 类型
     */
    private Integer type;
    /**
     * 监测路段开始
     */
    private Integer startDistance;
    /**
     * 监测路段结束
     */
    private Integer endDistance;
    /**
     * 行驶方向
     */
    private Integer orientation;
    /**
     * 当日车速总和
     */
    @TableField(exist = false)
    private double daySumSpeed = 0d;
    /**
     * 当日总车数
     */
    @TableField(exist = false)
    private int daySumCarCount = 0;
    /**
     * 当日总车数去重
     */
    @TableField(exist = false)
    private int daySumCarCountUnique = 0;
    /**
     * 当日平均车速
     */
    @TableField(exist = false)
    private int dayAveSpeed = 0;
    /**
     * 当日车牌集合(根据车牌去重)
     */
    @TableField(exist = false)
    private Set<String> dayCarTempIdSet = new HashSet<>();
    /**
     * 当前车速总和
     */
    @TableField(exist = false)
    private double realTimeSumSpeed = 0d;
    /**
     * 当前车总数
     */
    @TableField(exist = false)
    private int realTimeSumCarCount = 0;
    /**
     * 当前平均车速
     */
    @TableField(exist = false)
    private int realTimeAveSpeed = 0;
    /**
     * 当前总车数
     */
    @TableField(exist = false)
    private int realTimeCarCount = 0;
    /**
     * 当前车牌集合
     */
    @TableField(exist = false)
    private Set<String> realTimeTempIdSet = new HashSet<>();
    /**
     * 当前大车牌集合
     */
    @TableField(exist = false)
    private Set<String> realTimeBigCarTempIdSet = new HashSet<>();
    /**
     * 当前小车牌集合
     */
    @TableField(exist = false)
    private Set<String> realTimeSmallCarTempIdSet = new HashSet<>();
    /**
     * 按小时统计集合
     */
    @TableField(exist = false)
    List<HourItem> hourItemList = new ArrayList<>();
    /**
     * 当前道路车速分布
     */
    @TableField(exist = false)
    private List<Integer> speedList = new ArrayList<>();
    /**
     * 当前道路状态
     */
    @TableField(exist = false)
    private int roadStatus = 3;
    /**
     * 畅通时间
     */
    @TableField(exist = false)
    private LocalDateTime passableTime = null;
    /**
     * 畅通车数
     */
    @TableField(exist = false)
    private int passableCount = 0;
    /**
     * 拥堵时间
     */
    @TableField(exist = false)
    private LocalDateTime congestionTime = null;
    /**
     * 拥堵车辆数
     */
    @TableField(exist = false)
    private int congestionCount = 0;
    /**
     * 车速分布
     */
    @TableField(exist = false)
    private List<SpeedItem> speedItemList = new ArrayList<>();
    /**
     * 日大小车比例
     */
    @TableField(exist = false)
    private List<CarItem> carItemList = new ArrayList<>();
    /**
     * 分钟车牌去重
     */
    @TableField(exist = false)
    private Set<String> minuteTempIdSet = new HashSet<>();


    /**
     * Per-hour tally held in hourItemList. hour defaults to 0, so each item needs its hour set,
     * and it keeps its own plate set and CarItem list apart from the road-level ones.
     */
    @Data
    public static class HourItem {
        /**
         * 小时
         */
        private int hour = 0;
        /**
         * 车数
         */
        private int carCount = 0;
        /**
         * 大车
         */
        private int bigCarCount = 0;
        /**
         * 小车
         */
        private int smallCarCount = 0;
        /**
         * 车辆集合
         */
        private List<CarItem> carItemList = new ArrayList<>();
        /**
         * 当前车牌集合
         */
        private Set<String> tempIdSet = new HashSet<>();
    }

    /**
     * Counts, for one plate tempId, how many observations were classed big-width and how many
     * small-width. tempId has no default and stays null until set.
     */
    @Data
    public static class CarItem {
        /**
         * 车牌
         */
        private String tempId;
        /**
         * 大车数量
         */
        private int bigWidthCount = 0;
        /**
         * 小车数量
         */
        private int smallWidthCount = 0;
    }

    /**
     * One speed-distribution bucket, bounded by min and max, that splits its count into big and
     * small cars.
     */
    @Data
    public static class SpeedItem {
        /**
         * min and max have no initializer, so a new bucket spans 0 to 0 until both are set.
         */
        private int min;
        private int max;
        /**
         * 大车数量
         */
        private int bigCarCount = 0;
        /**
         * 小车数量
         */
        private int smallCarCount = 0;
    }


}
