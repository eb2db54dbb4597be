/*
 * Exposes DataLog to MyBatis-Plus as a mapper, relying solely on BaseMapper's inherited methods.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.DataLog;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataLogMapper extends BaseMapper<DataLog> {

}
