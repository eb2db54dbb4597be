/*
 * Maps one configuration row, with a named value, three extra values, a type and a sort order.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class SystemConfig {

    @TableId
    private Integer id;

    private String configName;

    private String configValue;

    private String configValueExt;

    /**
     * These two columns end in ex2 and ex3, which differs from the field names, so they are named
     * explicitly.
     */
    @TableField(value = "config_value_ex2")
    private String configValueExt2;

    @TableField(value = "config_value_ex3")
    private String configValueExt3;

    private String configType;

    private Integer configSort;

}
