/*
 * Supplies BaseMapper's standard insert, select, update and delete methods for CarTrack records.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.CarTrack;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CarTrackMapper extends BaseMapper<CarTrack> {

}
