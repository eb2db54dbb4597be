/*
 * Marks a MyBatis mapper for StatisticsRecord that relies only on BaseMapper's inherited methods.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.StatisticsRecord;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StatisticsRecordMapper extends BaseMapper<StatisticsRecord> {
}
