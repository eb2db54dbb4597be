/*
 * Lombok data holder for one road direction's live vehicle count and average speed.
 */
package com.zenrifen.modal.vo;

import lombok.Data;

@Data
public class RoadSpeedDataVO {

    private String roadName;

    private int orientation;

    private int realTimeCarCount;

    private float realTimeAveSpeed;
}
