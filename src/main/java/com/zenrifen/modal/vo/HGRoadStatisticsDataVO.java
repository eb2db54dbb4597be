/*
 * Lombok data holder for statistics of one road segment between two named endpoints. It carries
 * endpoint coordinates, big and small vehicle counts both in real time and per minute,
 * per-speed-band counts, and daily totals.
 */
package com.zenrifen.modal.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class HGRoadStatisticsDataVO {

    private Integer id;

    private String datetimeStr;

    private String startKName;

    private String endKName;

    private int type;

    private Double startLongitude;

    private Double endLongitude;

    private Double startLatitude;

    private Double endLatitude;

    private int orientation;

    private int realTimeBigCarCount = 0;

    private int realTimeSmallCarCount = 0;

    private int minuteBigCarCount = 0;

    private int minuteSmallCarCount = 0;

    private float minuteAveSpeed;

    /**
     * Starts as an empty list rather than null, so speed bands can be appended directly.
     */
    private List<SpeedItem> speedItemList = new ArrayList<>();

    private int sumDayCarCount = 0;

    private int sumDayAveSpeed;


    @Data
    public static class SpeedItem {

        private int min;

        private int max;

        private int bigCarCount = 0;

        private int smallCarCount = 0;

    }
}
