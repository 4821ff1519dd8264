/*
 * Adapts a BufferedImage to the QR decoder's QRCodeImage interface by passing size and pixel reads
 * straight through to the image.
 */
package com.crawler.qrcode;

import java.awt.image.BufferedImage;

import jp.sourceforge.qrcode.data.QRCodeImage;

/**
 * 供二维码解码器读取的图片
 */
public class MyQRCodeImage implements QRCodeImage {

    private final BufferedImage bufferedImage;

    /**
     * @param bufferedImage 二维码图片
     */
    public MyQRCodeImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }

    @Override
    public int getWidth() {
        return bufferedImage.getWidth();
    }

    @Override
    public int getHeight() {
        return bufferedImage.getHeight();
    }

    @Override
    public int getPixel(int x, int y) {
        // Returns the packed ARGB value in the default RGB model; coordinates outside the image
        // make getRGB throw.
        return bufferedImage.getRGB(x, y);
    }
}
