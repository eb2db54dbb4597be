/*
 * Exposes BaseMapper's generic database operations for Camera entities, with no custom queries
 * declared.
 */
package com.zenrifen.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrifen.modal.entity.Camera;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CameraMapper extends BaseMapper<Camera> {

}
