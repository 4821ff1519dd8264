/*
 * Deprecated token response that adds the local server time to the inherited UcUserToken fields
 * through a getter and setter.
 */
package com.crawler.beans;

import com.crawler.rest.security.authens.UcUserToken;

import java.util.Date;

/**
 * token响应
 *
 */
@Deprecated
public class TokenReponse extends UcUserToken {
    // 本地服务器时间
    private Date localTime;

    public Date getLocalTime() {
        return localTime;
    }

    public void setLocalTime(Date localTime) {
        this.localTime = localTime;
    }
}
