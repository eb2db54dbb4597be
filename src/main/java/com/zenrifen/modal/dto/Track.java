/*
 * Lombok @Data generates accessors, equals, hashCode and toString for a vehicle track point.
 */
package com.zenrifen.modal.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class Track {
    private Float speed;//速度
    private Integer orientation;//方向
    /**
     * Jackson writes and parses this field as a string in the pattern shown, without a time zone.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime currentTime;//当前时间
    private String tempId;//车辆编号
    private Integer extendedTag; //所需偏移角
    private Integer startx; // 起点偏移
    private Integer distance;//距起点距离
    private Integer endx;
}
