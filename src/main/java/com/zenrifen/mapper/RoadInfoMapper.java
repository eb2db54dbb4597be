/*
 * Exposes RoadInfo through BaseMapper's generic database methods, with no custom queries.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.RoadInfo;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RoadInfoMapper extends BaseMapper<RoadInfo> {
}
