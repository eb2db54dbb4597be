/*
 * View of a warning type whose primitive count and percent default to 0.
 */
package com.zenrifen.modal.vo;

import lombok.Data;

@Data
public class ExpTypeVO {
    private String name;
    private String color;
    private int value;
    private int percent;
}
