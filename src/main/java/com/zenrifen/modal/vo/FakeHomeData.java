package com.zenrifen.modal.vo;

import com.baomidou.mybatisplus.annotation.TableId;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.ExpType;
import com.zenrifen.modal.entity.RoadInfo;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Data
public class FakeHomeData {
    private int dayCarCount;
    private List<RoadInfo> roadInfoList;
    private List<DataItem> realTimeCarCountList;
    private List<DataItem> roadExpList;
    private List<DataItem> timeExpList;
    private List<ExpType> expTypeList;
    private List<FakeExpWarning> expWarningList;
    private List<CarKRoad> carKRoadList;
    private String realTimeTemperature;//实时温
    private String minTemperature;//最低温
    private String maxTemperature;//最高温
    private String displacementIndex;//位移指标
    private String roadStressAveValue; //公路平均应力值
    private String slopeStressAveValue; //边坡平均应力值
    private String stressIndex; //应力指标
    private String tunnelStructuralHealth;//隧道结构健康

    private List<StressItem> stressList;//应力

    /**
     * Every list starts empty and every text field starts filled, so a view built without data
     * still has no null fields. Text fields use "无" where no reading exists, while the two stress
     * averages start at "0" and the tunnel health at "100".
     */
    public FakeHomeData() {
        dayCarCount = 0;
        roadInfoList = new ArrayList<>();
        realTimeCarCountList = new ArrayList<>();
        roadExpList = new ArrayList<>();
        timeExpList = new ArrayList<>();
        expTypeList = new ArrayList<>();
        expWarningList = new ArrayList<>();
        carKRoadList = new ArrayList<>();
        realTimeTemperature = "无";
        minTemperature = "无";
        maxTemperature = "无";
        displacementIndex = "无";
        roadStressAveValue = "0";
        slopeStressAveValue = "0";
        stressIndex = "无";
        tunnelStructuralHealth = "100";
        stressList = new ArrayList<>();
    }

    @Data
    public static class DataItem {
        private String valueX;
        private int valueY;

        /**
         * valueY is 0 until set, while valueX stays null.
         */
        public DataItem() {
            valueY = 0;
        }
    }

    @Data
    public static class FakeExpWarning {
        /**
         * MyBatis-Plus treats this field as the primary key.
         */
        @TableId
        private Long id;//this record id
        private String tempId;
        private Integer type;//exception type:                        //预警信息的类型 1车辆超速、2车辆超载、3道路拥堵、4道路事故、5车辆追尾警告、6道路裂缝、 7路面湿滑  11大雾、12能见度低 13道路结冰、14恶劣天气 21弯道反光镜、22补导航 23绿波带车速、24车重、车高提醒、25准入检车、26车辆自燃、27位移监测、28保护区、29桥墩沉降、30积水深度、 31沙漠提醒
        //damage type:
        // 1 missing board, (warningArea,longitude,latitude)
        //2 bolt missing,  (warningArea,longitude,latitude)
        //3 plastic damage, (warningArea,longitude,latitude)
        //4 deformation, (warningArea,longitude,latitude)
        //5 crack, (warningArea,longitude,latitude)
        private Float speed;//car speed
        private Integer fix;//0 no 1 start fix 2 end fix
        private String warningArea;//拥堵路段
        private Integer roadId;//路段id
        private Integer upgrade;//0 车辆事故、1拥堵路段事故 2 车辆锁死 3 车辆普通故障 4车辆 特殊故障  ,problem : 4
        private Double longitude;//longitude
        private Double latitude;//latitude
        private String message;
        private Integer orientation;//方向1上行 2下行
        private Integer state;//路况状况
        private Integer positive;//是否真的有 问题  1 是 2 没有那么严重，其他的情况待商议
        private String dataTime;//创建时间
        private String endTime;
        private String createTime;
    }

    @Data
    @AllArgsConstructor
    public static class StressItem {
        /**
         * Jackson writes and reads this time in the "yyyy-MM-dd HH:mm:ss" form.
         */
        @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
        private LocalDateTime createTime;//创建时间，日期
        private String roadRange;///所在路段范围：K10+211.1
        /**
         * The all-args constructor is the only constructor and always assigns this field, so the 0
         * here is always replaced by the argument, which may be null.
         */
        private Integer aveValue = 0;//平均值
        private Integer type;//监测类型, 1 平均值 , 2 位移值
    }
}
