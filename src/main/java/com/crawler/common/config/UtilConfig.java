/*
 * Spring configuration that registers SpringContextUtil through @Import, so that class gets its
 * context whenever this configuration loads. It also exposes an Ehcache-backed Spring cache
 * manager.
 */
package com.crawler.common.config;

import com.crawler.component.SpringContextUtil;

import net.sf.ehcache.CacheManager;

import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 工具类的spring配置: ehcache缓存与上下文
 */
@Configuration
@Import(SpringContextUtil.class)
public class UtilConfig {

    /**
     * 基于classpath下ehcache.xml的缓存管理器
     * @return 缓存管理器
     */
    @Bean
    public EhCacheCacheManager ehCacheCacheManager() {
        // CacheManager.create() returns Ehcache's shared singleton, so every caller in the JVM
        // sees the same caches.
        return new EhCacheCacheManager(CacheManager.create());
    }
}
