/*
 * Downloads an image from a URL during construction, records its pixel width and height, and keeps
 * it re-encoded as JPEG bytes for embedding in a workbook.
 */
package com.crawler.excel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * 待插入excel的网络图片
 */
public class ExcelImage {

    private final int width;

    private final int height;

    private final byte[] byteArray;

    /**
     * 下载图片并转为JPEG
     * @param url 图片地址
     * @throws IOException 下载或读取失败
     */
    public ExcelImage(String url) throws IOException {
        // ImageIO.read returns null when no installed reader recognizes the data, so that case is
        // turned into an IOException like a failed download.
        BufferedImage source = ImageIO.read(new URL(url));
        if (source == null) {
            throw new IOException("不是有效的图片: " + url);
        }
        width = source.getWidth();
        height = source.getHeight();
        // The copy has no alpha channel, so it can be written as JPEG. Passing white as the
        // background paints transparent pixels white.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.createGraphics().drawImage(source, 0, 0, Color.WHITE, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byteArray = out.toByteArray();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getByteArray() {
        return byteArray;
    }
}
