/*
 * Marks a MyBatis mapper for ExpType that declares nothing beyond BaseMapper's methods.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.ExpType;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExpTypeMapper extends BaseMapper<ExpType> {
}
