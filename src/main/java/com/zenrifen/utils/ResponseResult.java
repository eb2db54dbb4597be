/*
 * Static factories fill code and message in one step, so callers never set them by hand; success
 * uses 200, error uses 500.
 */
package com.zenrifen.utils;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class ResponseResult {
    private int code;
    private String message;
    private Object data;

    public static ResponseResult success() {
        // Same as success(data) with data left null.
        return success(null);
    }

    public static ResponseResult success(Object data) {
        ResponseResult result = new ResponseResult();
        result.setCode(200);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static ResponseResult error() {
        // Without a message the text is the literal word error.
        return error("error");
    }

    public static ResponseResult error(String message) {
        ResponseResult result = new ResponseResult();
        // data is never set here, so error results always carry null data.
        result.setCode(500);
        result.setMessage(message);
        return result;
    }
}
