/*
 * Carries the ExpWarning fields a list needs, leaving out fix, upgrade and createTime, so a
 * serialized item has none of them. dataTime and endTime serialize as yyyy-MM-dd HH:mm:ss, the
 * same format the entity uses, and the other fields keep the entity's types.
 */
package com.zenrifen.modal.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 预警列表项
 */
@Data
public class ExpWarningVO {
    private Long id;
    private String tempId;
    private Integer type;
    private Float speed;
    private String warningArea;
    private Integer roadId;
    private Double longitude;
    private Double latitude;
    private String message;
    private Integer orientation;
    private Integer state;
    private Integer positive;
    private Integer distance;
    private String imagePath;
    private String videoPath;
    private Integer videoCheck;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dataTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;
}
