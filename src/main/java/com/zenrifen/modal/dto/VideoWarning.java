/*
 * Pairs a camera name with video and image identifiers as strings.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

@Data
public class VideoWarning {
    private String cameraName;
    private String videoId;
    private String imageId;
}
