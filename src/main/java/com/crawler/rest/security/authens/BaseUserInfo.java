/*
 * Logged-in user data, only the user id; RestContext keeps one per thread.
 */
package com.crawler.rest.security.authens;

/**
 * 登录用户信息
 */
public class BaseUserInfo {

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
