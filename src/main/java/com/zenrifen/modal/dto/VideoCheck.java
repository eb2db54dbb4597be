/*
 * Lombok-generated data holder pairing one warning id with a list of video paths.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

import java.util.List;

@Data
public class VideoCheck {
    private Long expWarningId;
    private List<String> videoPath;
}
