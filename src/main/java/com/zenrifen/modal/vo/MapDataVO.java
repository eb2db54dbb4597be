/*
 * Map section with a coordinate, a distance range, live car count and average speed as integers,
 * and a congestion level.
 */
package com.zenrifen.modal.vo;

import lombok.Data;

@Data
public class MapDataVO {
    private Integer id;
    private String name;
    private Double lng;
    private Double lat;
    private int realTimeCarCount;
    private int realTimeAveSpeed;
    private Integer distance;
    private Integer distanceEnd;
    // 1 拥堵 2 慢速 3 流畅
    private int congestionLevel;
    private int orientation;
}
