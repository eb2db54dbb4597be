/*
 * Defines a car-track service contract: processData handles a whole CarTrackDTO and returns a
 * ResponseResult, and getCarTrack builds one CarTrack from a CarTrackData using an index, system
 * configs, a formatter and the K road list.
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

public interface CarTrackV2Service {
    ResponseResult processData(CarTrackDTO carTrackDTO);

    CarTrack getCarTrack(CarTrackData carTrackData,int i,List<SystemConfig> systemConfigList,DateTimeFormatter f,List<CarKRoad> carKRoadList);

    /**
     * Unlike the other two track-service contracts here, this one also receives a second track
     * list.
     */
    void singleCarStop(LocalDateTime now, int stopTime, List<SystemConfig> systemConfigList, List<CarTrack> carTrackList,List<CarTrack> stopCarTrackList);
}
