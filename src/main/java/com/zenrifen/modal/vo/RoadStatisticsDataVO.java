/*
 * Lombok data holder for one road direction: live count and speed, totals, and hourly vehicle
 * counts split by size.
 */
package com.zenrifen.modal.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class RoadStatisticsDataVO {

    private Integer id;

    private String roadName;

    private int orientation;

    private int realTimeCarCount;

    private float realTimeAveSpeed;

    private int sumCarCount;

    private int sumAveSpeed;

    /**
     * Starts as an empty list, so hourly entries can be appended without a null check.
     */
    private List<HourItem> hourItemList = new ArrayList<>();

    @Data
    public static class HourItem {
        private int hour = 0;

        private int bigCarCount = 0;

        private int smallCarCount = 0;

        private int carCount = 0;
    }
}
