/*
 * One column header: its text and its width in pixels. A width of 0 defers to the ExcelBean
 * default, e.g. 0 with a default of 120 gives 120.
 */
package com.crawler.excel;

/**
 * excel列标题
 */
public class ExcelTitle {

    private String value;

    /**
     * 列宽(px), 0为使用ExcelBean的默认列宽
     */
    private int width;

    /**
     * Empty constructor for setter-based filling.
     */
    public ExcelTitle() {
    }

    /**
     * @param value 标题
     * @param width 列宽(px)
     */
    public ExcelTitle(String value, int width) {
        this.value = value;
        this.width = width;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
