/*
 * Row mapping an integer primary key to a code and a name.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class CameraInfo {
    @TableId
    private Integer id;
    private String code;
    private String name;
}
