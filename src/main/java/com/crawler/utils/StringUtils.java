/*
 * Generates a random id: a random UUID with its four hyphens removed, giving 32 hex characters.
 */
package com.crawler.utils;

import java.util.UUID;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 生成唯一id
     * @return 不带横线的UUID
     */
    public static String uniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
