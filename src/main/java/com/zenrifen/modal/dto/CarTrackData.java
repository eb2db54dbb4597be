/*
 * Holds one timestamped batch of car track values, with each measured attribute kept in its own
 * list. Lombok generates the getters, setters, equals, hashCode and toString.
 */
package com.zenrifen.modal.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

@Data
public class CarTrackData {
    /**
     * Jackson writes and reads this value as a string in year-month-day hour:minute:second form,
     * not as an array or a number.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private LocalDateTime time;
    private List<String> carTempIdList;
    private List<Integer> distanceList;
    private List<Float> speedList;
    private List<Integer> orientationList;
    private List<Integer> startx;
    private List<Integer> starty;
    private List<Integer> endx;
    private List<Integer> endy;
    private List<Double> conf;
    private List<Double> extendx;
    private List<Float> widthList;
    private List<Float> ampList;
    private List<Integer> extendedTagList;
    private List<Integer> diffDistance;
}
