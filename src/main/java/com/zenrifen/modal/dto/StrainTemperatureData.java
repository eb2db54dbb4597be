/*
 * Carries strain and temperature readings as four float lists, with positions and values held
 * separately.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class StrainTemperatureData {
    /**
     * Each list starts empty rather than null, so a freshly built instance can be appended to
     * without a null check.
     */
    private List<Float> strainPositionList = new ArrayList<>();
    private List<Float> strainValueList = new ArrayList<>();
    private List<Float> temperaturePositionList = new ArrayList<>();
    private List<Float> temperatureValueList = new ArrayList<>();
}
