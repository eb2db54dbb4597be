/*
 * Callback contract receiving a message with its remote address, plus separate error and info
 * text.
 */
package com.zenrifen.utils;

/**
 * 消息处理接口
 */
public interface MessageProcessor {

    void processMessage(String remoteAddress, String message);

    void processError(String errorMessage);

    void processInfo(String infoMessage);
}
