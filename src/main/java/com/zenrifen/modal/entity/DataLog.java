/*
 * Row whose id the database assigns on insert; valueStr holds the logged value as text, beside
 * separate log and creation times.
 */
package com.zenrifen.modal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 主机推送数据日志
 */
@Data
public class DataLog {
    @TableId(type = IdType.AUTO)
    private Long id;
    private LocalDateTime logTime;
    private String valueStr;
    private LocalDateTime createTime;
}
