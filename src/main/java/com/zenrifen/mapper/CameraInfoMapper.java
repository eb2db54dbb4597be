/*
 * Registers a MyBatis mapper for CameraInfo whose insert, select, update and delete methods all
 * come from BaseMapper.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.CameraInfo;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CameraInfoMapper extends BaseMapper<CameraInfo> {

}
