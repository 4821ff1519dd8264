/*
 * Holder for a single token string; RestContext keeps one per thread.
 */
package com.crawler.rest.security.authens;

/**
 * 用户中心token
 */
public class UcUserToken {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
