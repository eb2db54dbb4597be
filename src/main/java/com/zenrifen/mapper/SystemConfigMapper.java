/*
 * Gives SystemConfig the standard MyBatis-Plus operations from BaseMapper, adding no queries of
 * its own.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.SystemConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SystemConfigMapper extends BaseMapper<SystemConfig> {

}
