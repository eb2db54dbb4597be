/*
 * Stored warning type with a name, sort order, enable flag and color; two extra counters are not
 * columns and start at 0 in every new instance.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

/**
 * 预警类型
 */
@Data
public class ExpType {
    private String name;
    private Integer typeValue;
    private Integer typeSort;
    private Integer enable;
    private String color;
    /**
     * Counted per request, not stored.
     */
    @TableField(exist = false)
    private int value = 0;
    /**
     * Like value, kept out of the table by exist = false.
     */
    @TableField(exist = false)
    private int percent = 0;
}
