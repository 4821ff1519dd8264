/*
 * Unchecked Excel error; the tests expect parse to throw it for a non-workbook file.
 */
package com.crawler.exception;

/**
 * excel处理异常
 */
public class ExcelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message 异常信息
     */
    public ExcelException(String message) {
        super(message);
    }
}
