/*
 * Shares one Jedis connection pool, built when the class first loads from redis.host and
 * redis.port in config.properties.
 */
package com.crawler.utils;

import com.crawler.common.config.ConfigProperties;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

/**
 * redis连接管理
 */
public class RedisManager {

    /**
     * A missing redis.port makes parseInt throw, which fails class initialization.
     */
    private static final JedisPool POOL = new JedisPool(ConfigProperties.getProperty("redis.host"),
            Integer.parseInt(ConfigProperties.getProperty("redis.port")));

    /**
     * 订阅频道, 阻塞至监听者取消订阅
     * @param listener 监听者
     * @param channel 频道
     */
    public static void subscribe(JedisPubSub listener, String channel) {
        // Closing the Jedis after subscribe returns gives the connection back to the pool.
        try (Jedis jedis = POOL.getResource()) {
            jedis.subscribe(listener, channel);
        }
    }
}
