/*
 * Row with a database-assigned id holding track data as text, the model's result as a nullable
 * integer, and a creation time.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 发送给模型的轨迹数据及模型判定结果
 */
@Data
public class DotData {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String valueStr;
    private Integer result;
    private LocalDateTime createTime;
}
