/*
 * Defines a car-track service contract: processData handles a CarTrackDTO and returns a
 * ResponseResult, and getCarTrack builds one CarTrack from a CarTrackData with an index, system
 * configs, a formatter and K roads.
 */
package com.zenrifen.service;

import com.zenrifen.modal.dto.CarTrackDTO;
import com.zenrifen.modal.dto.CarTrackData;
import com.zenrifen.modal.entity.CarKRoad;
import com.zenrifen.modal.entity.CarTrack;
import com.zenrifen.modal.entity.SystemConfig;
import com.zenrifen.utils.ResponseResult;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public interface CarTrackV4Service {
    ResponseResult processData(CarTrackDTO carTrackDTO);

    CarTrack getCarTrack(CarTrackData carTrackData,int i,List<SystemConfig> systemConfigList,DateTimeFormatter f,List<CarKRoad> carKRoadList);

    /**
     * Takes the current time, a stop time, configs and one track list, and returns nothing.
     */
    void singleCarStop(LocalDateTime now, int stopTime, List<SystemConfig> systemConfigList, List<CarTrack> carTrackList);
}
