package jp.sourceforge.qrcode.exception;

/**
 * 二维码解码库的替身(stand-in): 图片中读不出二维码
 */
public class DecodingFailedException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public DecodingFailedException(String message) {
        super(message);
    }
}
