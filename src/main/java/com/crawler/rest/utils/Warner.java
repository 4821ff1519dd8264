/*
 * Sends a warning by logging the message at WARN level through this class's SLF4J logger.
 */
package com.crawler.rest.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 告警
 */
public class Warner {

    private static final Logger LOGGER = LoggerFactory.getLogger(Warner.class);

    /**
     * 发送告警信息
     * @param message 告警信息
     */
    public static void send(String message) {
        LOGGER.warn(message);
    }
}
