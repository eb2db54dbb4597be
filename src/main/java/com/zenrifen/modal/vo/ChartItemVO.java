/*
 * Lombok data holder for one chart point; the y count starts at zero.
 */
package com.zenrifen.modal.vo;

import lombok.Data;

@Data
public class ChartItemVO {

    private String valueX;

    private int valueY = 0;

    private int orientation;
}
