/*
 * Boots the Spring application with scheduled and asynchronous task support, registering MyBatis
 * mappers found under com.zenrifen.mapper; it starts either through main or as a WAR deployed into
 * a servlet container.
 */
package com.zenrifen;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@MapperScan("com.zenrifen.mapper")
public class CarStreamApplication extends SpringBootServletInitializer {

    /**
     * Called when an external servlet container starts the app, so this class becomes the
     * configuration source.
     */
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        return builder.sources(CarStreamApplication.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(CarStreamApplication.class, args);
    }
}
