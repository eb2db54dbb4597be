/*
 * Registers a WebSocket handler at the /expWarning path and accepts handshakes from any origin.
 */
package com.zenrifen.websocket;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry webSocketHandlerRegistry) {
        // Calling the @Bean method here goes through the configuration proxy, so the registered
        // handler is the same singleton other beans can inject.
        webSocketHandlerRegistry.addHandler(warningSocketHandler(),"/expWarning").setAllowedOrigins("*");
    }

    @Bean
    public WarningSocketHandler warningSocketHandler(){
        return new WarningSocketHandler();
    }
}
