/*
 * Holds a position, orientation and message with a start time that JSON carries as a yyyy-MM-dd
 * HH:mm:ss string.
 */
package com.zenrifen.modal.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class BigWarningParam {
    private int distance;
    private int orientation;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private LocalDateTime startTime;
    private String message;
}
