/*
 * page and size are primitives, so missing values read as 0, while the object filters stay null
 * when absent, apart from the sentinel codes noted.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

import java.util.Date;

/**
 * 预警分页查询条件
 */
@Data
public class PageEntity {
    private long page;
    private long size;
    private Date startDate;
    private Date endDate;
    // 99 表示全部状态
    private Integer expState;
    // -1 表示全部
    private Integer upgrade;
    private String startDistance;
    private String endDistance;
    private String tempId;
    // 0 表示全部类型
    private Integer expType;
}
