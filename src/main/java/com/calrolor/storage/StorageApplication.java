/*
 * Starts the Spring Boot application; component scanning and auto-configuration begin from this
 * class's package.
 */
package com.calrolor.storage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 库存分析服务启动类。
 */
@SpringBootApplication
public class StorageApplication {

    public static void main(String[] args) {
        SpringApplication.run(StorageApplication.class, args);
    }
}
