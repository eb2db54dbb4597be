/*
 * Entity with only a database-generated id and a creation time; MyBatis-Plus maps it to a table by
 * its class name.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class StrainTemperature {
    @TableId(type = IdType.AUTO)
    private Long id;
    private LocalDateTime createTime;
}
