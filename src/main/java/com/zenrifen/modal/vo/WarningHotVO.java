/*
 * Carries a warning heat grid: hour and K-name axis labels, plus separate up and down lists of
 * grid cells.
 */
package com.zenrifen.modal.vo;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class WarningHotVO {
    List<Integer> hourList = new ArrayList<>();
    List<String> kNameList = new ArrayList<>();
    List<WarningHotItem> upWarningHotItemList = new ArrayList<>();
    List<WarningHotItem> downWarningHotItemList = new ArrayList<>();

    /**
     * 预警热度项
     */
    @Data
    public static class WarningHotItem {
        private Integer xIndex;
        private Integer yIndex;
        /**
         * Starts at 0, so a cell with no warnings reports zero rather than null.
         */
        private Integer warningCount = 0;
    }
}
