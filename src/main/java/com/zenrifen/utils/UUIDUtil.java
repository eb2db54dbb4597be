/*
 * Static helper that hands out Hutool's simple UUID form as identifiers.
 */
package com.zenrifen.utils;

import cn.hutool.core.util.IdUtil;

public class UUIDUtil {

    /**
     * 32位无横线UUID
     */
    public static String uuid() {
        return IdUtil.simpleUUID();
    }
}
