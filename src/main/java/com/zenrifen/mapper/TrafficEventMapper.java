/*
 * Exposes TrafficEvent through a MyBatis mapper whose methods all come from BaseMapper.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.TrafficEvent;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrafficEventMapper extends BaseMapper<TrafficEvent> {
}
