/*
 * Links an image file name to a numeric id that may be null.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

@Data
public class WarningImageDTO {
    private Long id;
    private String imgName;
}
