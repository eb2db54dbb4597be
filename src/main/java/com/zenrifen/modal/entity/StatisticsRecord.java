/*
 * Maps one table row that pairs a stored Redis key with its value, keyed by an integer id.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class StatisticsRecord {

    @TableId
    private Integer id;

    /**
     * redis的key
     */
    private String redisKey;

    private String  redisValue;
}
