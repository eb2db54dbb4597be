/*
 * Pairs a list of CarTrackData with its time span; both bounds pass through JSON as yyyy-MM-dd
 * HH:mm:ss strings, so other formats fail to parse.
 */
package com.zenrifen.modal.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 主机推送的一批车辆轨迹
 */
@Data
public class CarTrackDTO {
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private LocalDateTime startTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private LocalDateTime endTime;
    private List<CarTrackData> list;
}
