/*
 * Holds everything returned for the home page as one mutable object: a day count, road, warning
 * and track lists, temperature and stress strings, and nested item types for charts. Lombok's
 * @Data generates getters, setters, equals, hashCode and toString for it and for each nested
 * class.
 */
package com.zenrifen.modal.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.CarTrack;
import com.zenrifen.modal.entity.ExpType;
import com.zenrifen.modal.entity.ExpWarning;
import com.zenrifen.modal.entity.RoadInfo;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页数据
 */
@Data
public class HomeData {
    /**
     * Every list starts empty and each string starts with a default, so an object nothing has
     * filled in still serializes with empty arrays and default text instead of nulls.
     */
    private int dayCarCount = 0;
    private List<RoadInfo> roadInfoList = new ArrayList<>();
    private List<RoadInfo> customeRoadInfoList = new ArrayList<>();
    private List<DataItem> realTimeCarCountList = new ArrayList<>();
    private List<DataItem> roadExpList = new ArrayList<>();
    private List<DataItem> timeExpList = new ArrayList<>();
    private List<ExpType> expTypeList = new ArrayList<>();
    private List<ExpWarning> expWarningList = new ArrayList<>();
    private List<CarKRoad> carKRoadList = new ArrayList<>();
    private List<CarKRoad> negCarKRoadList = new ArrayList<>();
    private List<RoadInfo> hotRoadInfoList = new ArrayList<>();
    /**
     * Temperature, displacement and stress index strings default to "无", while the two averages
     * default to "0" and tunnel health to "100".
     */
    private String realTimeTemperature = "无";
    private String minTemperature = "无";
    private String maxTemperature = "无";
    private String displacementIndex = "无";
    private String roadStressAveValue = "0";
    private String slopeStressAveValue = "0";
    private String stressIndex = "无";
    private String tunnelStructuralHealth = "100";
    private List<StressItem> stressList = new ArrayList<>();
    WarningHotData warningHotData = new WarningHotData();
    private List<CarTrack> carTrackList = new ArrayList<>();

    @Data
    public static class DataItem {
        private String valueX;
        /**
         * Only valueY has a default, 0; valueX stays null until it is set.
         */
        private int valueY = 0;
    }

    @Data
    @AllArgsConstructor
    public static class StressItem {
        // 时间
        @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
        private LocalDateTime createTime;
        private String roadRange;
        private Integer aveValue = 0;
        private Integer type;
    }

    @Data
    public static class WarningHotData {
        List<Integer> hourList = new ArrayList<>();
        List<String> kNameList = new ArrayList<>();
        List<WarningHotItem> warningHotItemList = new ArrayList<>();
        List<WarningHotItem> downWarningHotItemList = new ArrayList<>();
    }

    @Data
    public static class WarningHotItem {
        private Integer xIndex;
        private Integer yIndex;
        /**
         * warningCount starts at 0, while both indexes start as null.
         */
        private Integer warningCount = 0;
    }
}
