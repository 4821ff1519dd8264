/*
 * Unchecked error carrying an HTTP status and an application error code beside the message, so
 * whoever catches it can build a response from all three.
 */
package com.crawler.rest.exceptions.extendExceptions;

import org.springframework.http.HttpStatus;

/**
 * rest接口异常, 带http状态与错误码
 */
public class RestSimpleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatus status;

    private final String code;

    /**
     * @param status http状态
     * @param code 错误码
     * @param message 错误信息
     */
    public RestSimpleException(HttpStatus status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
