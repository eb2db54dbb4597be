/*
 * Exposes BaseMapper's generic operations for DotData, with no custom queries declared.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.DotData;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DotDataMapper extends BaseMapper<DotData> {

}
