/*
 * Holds everything an export needs: file name, sheet name, column titles with their own widths,
 * default column width and row height in pixels, and the data rows. The tests pass it to
 * ExcelUtil.export and createExcel and find each row's cells under the title at the same position.
 */
package com.crawler.excel;

import java.util.List;

/**
 * excel导出数据
 */
public class ExcelBean {

    /**
     * 文件名
     */
    private String name;

    /**
     * Name given to the exported sheet; the tests find the sheet by it.
     */
    private String sheetName;

    /**
     * Header row; a title width of 0 falls back to columnWidth.
     */
    private ExcelTitle[] titles;

    /**
     * 默认列宽(px)
     */
    private int columnWidth;

    /**
     * 行高(px)
     */
    private int rowHeight;

    /**
     * One String array per data row, value i placed under titles[i].
     */
    private List<String[]> dataList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public ExcelTitle[] getTitles() {
        return titles;
    }

    public void setTitles(ExcelTitle[] titles) {
        this.titles = titles;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public List<String[]> getDataList() {
        return dataList;
    }

    public void setDataList(List<String[]> dataList) {
        this.dataList = dataList;
    }
}
