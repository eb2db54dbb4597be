/*
 * Registers a MyBatis mapper for ExpWarningTemp whose operations all come from BaseMapper.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.ExpWarningTemp;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExpWarningTempMapper extends BaseMapper<ExpWarningTemp> {

}
