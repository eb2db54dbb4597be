/*
 * Warning data with a type, message, image name and nullable temperature.
 */
package com.zenrifen.modal.vo;

import lombok.Data;

@Data
public class WRJWarningData {
    private Integer type;
    private String message;
    private String imgName;
    private Float temperature;
}
