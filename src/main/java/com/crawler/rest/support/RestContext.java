/*
 * Keeps the current request's token and user info in two separate ThreadLocals. Each thread sees
 * only what was set on that thread, and the two values are set and cleared independently of each
 * other.
 */
package com.crawler.rest.support;

import com.crawler.rest.security.authens.BaseUserInfo;
import com.crawler.rest.security.authens.UcUserToken;

/**
 * 当前请求上下文, 按线程保存token与用户信息
 */
public class RestContext {

    /**
     * A value stays with its thread until it is replaced or set to null, so a pooled thread
     * carries it into its next request unless cleared.
     */
    private static final ThreadLocal<UcUserToken> CURRENT_TOKEN = new ThreadLocal<UcUserToken>();
    private static final ThreadLocal<BaseUserInfo> CURRENT_USER_INFO = new ThreadLocal<BaseUserInfo>();

    /**
     * 获取当前token
     * @return token
     */
    public static UcUserToken getCurrentToken() {
        return CURRENT_TOKEN.get();
    }

    /**
     * 设置当前token
     * @param token token, null为清除
     */
    public static void setCurrentToken(UcUserToken token) {
        CURRENT_TOKEN.set(token);
    }

    /**
     * 获取当前用户信息
     * @return 用户信息
     */
    public static BaseUserInfo getCurrertUserInfo() {
        return CURRENT_USER_INFO.get();
    }

    /**
     * 设置当前用户信息
     * @param userInfo 用户信息, null为清除
     */
    public static void setCurrertUserInfo(BaseUserInfo userInfo) {
        CURRENT_USER_INFO.set(userInfo);
    }
}
