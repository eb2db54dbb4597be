/*
 * Date range and direction; an absent direction reads as 0.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

import java.time.LocalDate;

@Data
public class HomeDataParam {
    private LocalDate startDate;
    private LocalDate endDate;
    // 1 上行，-1 下行
    private int direction;
}
