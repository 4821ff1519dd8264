/*
 * Encodes through ZXing and handles byte mode only: calQrcode throws IllegalArgumentException for
 * any other mode, whereas the public Qrcode library also accepts numeric 'N' and alphanumeric 'A'
 * modes.
 */
package com.swetake.util;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * 二维码编码库的替身(stand-in): 只有QRcodeUtils调用的成员, 编码交给ZXing core
 */
public class Qrcode {

    private char errorCorrect = 'M';

    private char encodeMode = 'B';

    private int version;

    /**
     * @param errorCorrect 纠错等级 L M Q H
     */
    public void setQrcodeErrorCorrect(char errorCorrect) {
        this.errorCorrect = errorCorrect;
    }

    /**
     * @param encodeMode 编码模式, B为按字节原样存储
     */
    public void setQrcodeEncodeMode(char encodeMode) {
        this.encodeMode = encodeMode;
    }

    /**
     * @param version 版本 1-40, 0为自动
     */
    public void setQrcodeVersion(int version) {
        this.version = version;
    }

    /**
     * 计算模块矩阵
     * @param content 内容字节
     * @return [x][y], true为深色
     */
    public boolean[][] calQrcode(byte[] content) {
        if (encodeMode != 'B') {
            throw new IllegalArgumentException("Unsupported encode mode: " + encodeMode);
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (version > 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        try {
            ByteMatrix matrix = Encoder.encode(new String(content, StandardCharsets.ISO_8859_1),
                    ErrorCorrectionLevel.valueOf(String.valueOf(errorCorrect)), hints).getMatrix();
            boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    modules[x][y] = matrix.get(x, y) == 1;
                }
            }
            return modules;
        } catch (WriterException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
