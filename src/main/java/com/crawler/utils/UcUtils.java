/*
 * Static helpers that read the current user and token from RestContext and keep per-user objects
 * in the Ehcache cache named party-user-cache. The user id lookup either rejects a caller with no
 * user info with a 403 error or returns null when anonymous access is allowed. The cache methods
 * without an id resolve it that strict way first, so they need a logged-in user. Cache keys are
 * the user id prefixed with user_.
 */
package com.crawler.utils;

import com.crawler.component.SpringContextUtil;
import com.crawler.rest.exceptions.extendExceptions.RestSimpleException;
import com.crawler.rest.security.authens.BaseUserInfo;
import com.crawler.rest.security.authens.UcUserToken;
import com.crawler.rest.support.RestContext;

import org.springframework.cache.Cache;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.http.HttpStatus;

/**
 * uc服务工具类
 *
 */
public class UcUtils {
    /**
     * Resolved once when the class is initialised, so the Spring context must already be available
     * before any method here is first called.
     */
    private static EhCacheCacheManager cacheManager = SpringContextUtil.getBean(EhCacheCacheManager.class);

    private static final String EHCACHE_NAME = "party-user-cache";
    private static final String KEY_PREFIX = "user_";

    /**
     * 获取登录后的用户的id
     * @return 用户Id
     */
    public static Long getUserId() {
        return getUserId(false);
    }

    /**
     * 获取登录后的用户的id
     * @param anonymous 允许匿名访问
     * @return 用户id
     */
    public static Long getUserId(boolean anonymous) {
        BaseUserInfo baseUserInfo = RestContext.getCurrertUserInfo();
        if (baseUserInfo == null) {
            if (anonymous) {
                return null;
            } else {
                throw new RestSimpleException(HttpStatus.FORBIDDEN, "REST/ACCESS_DENIED", "请登录后操作");
            }
        } else {
            return baseUserInfo.getUserId();
        }
    }

    /**
     * 获取用户token
     * @return 用户token
     */
    public static UcUserToken getUcToken() {
        return RestContext.getCurrentToken();
    }

    /**
     * 获取当前登录用户信息
     * @return 用户信息
     */
    public static BaseUserInfo getUserInfo() {
        return RestContext.getCurrertUserInfo();
    }

    /**
     * 获取本地缓存的user实例
     *
     * @param userId userId
     * @param clazz  实例类型
     * @return UcUser实例
     */
    public static <T> T getLocalUser(Long userId, Class<T> clazz) {
        // A miss returns null; a hit is cast unchecked, so the clazz argument does not check the
        // stored type.
        Cache cache = cacheManager.getCache(EHCACHE_NAME);
        Cache.ValueWrapper value = cache.get(getKey(userId));
        if (value == null) {
            return null;
        }
        return (T)value.get();
    }

    /**
     * 获取本地服务器缓存的user对象
     *
     * @return 用户对象实例
     */
    public static <T> T getLocalUser(Class<T> clazz) {
        // Throws the 403 error before touching the cache when no user info is present.
        return getLocalUser(getUserId(), clazz);
    }

    /**
     * 设置本地缓存的user数据
     *
     * @param userId userId
     * @param value  value实例
     */
    public static void setLocalUser(Long userId, Object value) {
        Cache cache = cacheManager.getCache(EHCACHE_NAME);
        // Null values are skipped and any existing entry stays in place, so this method cannot
        // clear a user's entry.
        if (value != null) {
            cache.put(getKey(userId), value);
        }
    }

    /**
     * 存储当前缓存用户数据
     *
     * @param value value实例
     */
    public static void setLocalUser(Object value) {
        setLocalUser(getUserId(), value);
    }

    /**
     * For example, user id 42 gives key user_42, and a null id gives user_null.
     */
    public static String getKey(Long userId) {
        return KEY_PREFIX + userId;
    }
}
