/*
 * Lombok data holder for a channel string and a boxed chainage that may be null.
 */
package com.zenrifen.modal.dto;

import lombok.Data;

@Data
public class BigWarningV2 {
    private String channel;
    private Float chainage;
}
