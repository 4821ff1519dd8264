/*
 * Loads config.properties from the classpath into a new Properties object on every call.
 * ConfigProperties calls it once and keeps the result.
 */
package com.crawler.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取classpath下的config.properties
 */
public class UtilProperties {

    /**
     * 每次返回一份新的配置, 文件不存在时为空配置
     * @return 配置
     */
    public static Properties getProperties() {
        Properties properties = new Properties();
        // A missing resource gives a null stream, which try-with-resources skips closing, so the
        // result is simply empty.
        try (InputStream stream = UtilProperties.class.getClassLoader().getResourceAsStream("config.properties")) {
            if (stream != null) {
                properties.load(stream);
            }
        } catch (IOException ex) {
            // Read failures become unchecked; thrown inside ConfigProperties' static initializer,
            // they fail that class's initialization.
            throw new IllegalStateException("Read config.properties error.", ex);
        }
        return properties;
    }
}
