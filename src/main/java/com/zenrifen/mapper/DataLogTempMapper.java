/*
 * Registers a MyBatis mapper for DataLogTemp whose database operations all come from BaseMapper.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.DataLogTemp;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataLogTempMapper extends BaseMapper<DataLogTemp> {

}
