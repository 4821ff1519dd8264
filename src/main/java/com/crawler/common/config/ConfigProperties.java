package com.crawler.common.config;

import java.util.Properties;

/**
 * 全局配置, config.properties只读取一次
 */
public class ConfigProperties {

    private static final Properties PROPERTIES = UtilProperties.getProperties();

    /**
     * 获取配置值
     * @param key 配置键
     * @return 配置值, 不存在时为null
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }
}
