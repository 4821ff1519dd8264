/*
 * Holds the Spring ApplicationContext in a static field once Spring calls setApplicationContext on
 * this component, so code without injection can look beans up by type.
 */
package com.crawler.component;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 保存spring上下文, 供静态方法获取bean
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * 按类型获取bean
     * @param clazz bean类型
     * @return bean
     */
    public static <T> T getBean(Class<T> clazz) {
        // Until Spring has set the context the field is null and this throws NullPointerException;
        // no bean or several beans of the type also make getBean throw.
        return applicationContext.getBean(clazz);
    }
}
