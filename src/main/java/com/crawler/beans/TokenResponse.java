/*
 * Token response that extends UcUserToken with the local server time, held in one field behind a
 * getter and setter.
 */
package com.crawler.beans;

import com.crawler.rest.security.authens.UcUserToken;

import java.util.Date;

/**
 * token响应
 *
 */
public class TokenResponse extends UcUserToken {
    // 本地服务器时间
    private Date localTime;

    public Date getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Date localTime) {
        this.localTime = localTime;
    }
}
