/*
 * Gives ExpWarning entities the standard MyBatis-Plus insert, select, update and delete methods
 * via BaseMapper.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.ExpWarning;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExpWarningMapper extends BaseMapper<ExpWarning> {

}
