/*
 * Lombok data holder pairing two doubles named lng and lat with two string labels.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

@Data
public class GeoModel {
    private double lng;
    private double lat;
    private String kName;
    private String disHun;
}
