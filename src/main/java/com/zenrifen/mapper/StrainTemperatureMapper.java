/*
 * Registers a MyBatis mapper for StrainTemperature rows whose insert, select, update and delete
 * methods all come from BaseMapper.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.StrainTemperature;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StrainTemperatureMapper extends BaseMapper<StrainTemperature> {

}
