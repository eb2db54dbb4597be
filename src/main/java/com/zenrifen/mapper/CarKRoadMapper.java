/*
 * Marks a MyBatis mapper for CarKRoad rows that inherits every operation from BaseMapper.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.CarKRoad;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CarKRoadMapper extends BaseMapper<CarKRoad> {

}
