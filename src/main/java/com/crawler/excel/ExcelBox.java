/*
 * Scales an image to fit the cell minus padding on every side, keeping its aspect ratio, then
 * centers it. The getters give the corners in pixels from the cell's top-left.
 */
package com.crawler.excel;

/**
 * 图片在单元格内的位置(px): 去掉四边留白后等比缩放并居中
 */
public class ExcelBox {

    private final int x1;

    private final int y1;

    private final int x2;

    private final int y2;

    /**
     * @param imageWidth 图片宽
     * @param imageHeight 图片高
     * @param rowHeight 行高
     * @param columnWidth 列宽
     * @param padding 四边留白
     */
    public ExcelBox(int imageWidth, int imageHeight, int rowHeight, int columnWidth, int padding) {
        // The 2.0 forces floating-point division. E.g. a 40x20 image, 120x60 cell, padding 5:
        // scale = min(110/40, 50/20) = 2.5, size 100x50, so x1=10, y1=5, x2=110, y2=55.
        double scale = Math.min((columnWidth - 2.0 * padding) / imageWidth, (rowHeight - 2.0 * padding) / imageHeight);
        int width = (int) Math.round(imageWidth * scale);
        int height = (int) Math.round(imageHeight * scale);
        // Integer halving rounds down, so an odd leftover leaves the extra pixel on the right or
        // bottom.
        x1 = (columnWidth - width) / 2;
        y1 = (rowHeight - height) / 2;
        x2 = x1 + width;
        y2 = y1 + height;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }
}
