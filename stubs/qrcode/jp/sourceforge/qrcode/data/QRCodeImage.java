package jp.sourceforge.qrcode.data;

/**
 * 二维码解码库的替身(stand-in): 解码器读取的图片
 */
public interface QRCodeImage {

    int getWidth();

    int getHeight();

    /**
     * @return 像素的RGB值
     */
    int getPixel(int x, int y);
}
