/*
 * Builds QR code images with the swetake Qrcode encoder and hands them out as BufferedImages,
 * in-memory PNG or JPEG streams, files, or servlet response bodies; decode turns an image back
 * into UTF-8 text through QRCodeDecoder. The core encode picks a pixel scale per module, adds
 * padding, rounds the canvas to a multiple of ten, paints the dark modules, and scales down with
 * resize when the scale had to be rounded up. Callers that want a logo run encode, then markLogo,
 * which pastes a rounded logo built by setRadius and setClip onto the centre, then toInputStream.
 * The only shared state is constants, including LOGO_PATH, which is read from configuration when
 * the class loads.
 */
package com.crawler.qrcode;

import com.crawler.common.config.ConfigProperties;
import com.swetake.util.Qrcode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import jp.sourceforge.qrcode.QRCodeDecoder;
import jp.sourceforge.qrcode.exception.DecodingFailedException;

public class QRcodeUtils {

    /**
     * png格式
     */
    public static final String IMAGE_TYPE_PNG = "png";
    /**
     * jpg格式
     */
    public static final String IMAGE_TYPE_JPEG = "jpg";
    /**
     * L(7%)
     */
    public static final char CORRECT_L = 'L';
    /**
     * M(15%)
     */
    public static final char CORRECT_M = 'M';
    /**
     * q(25%)
     */
    public static final char CORRECT_Q = 'Q';
    /**
     * H(30%)
     */
    public static final char CORRECT_H = 'H';

    /**
     * padding的长度百分比
     */
    public static final double PADDING_RATIO = 0.02;

    /**
     * 二维码version, 最小21*21, 最大177*177, 通常版本9(53*53)
     */
    public static final int DEFAULT_VERSION = 9;

    /**
     * logo位置, 从配置获取
     */
    public static final String LOGO_PATH = ConfigProperties.getProperty("qrcode.logo");

    /**
     * 生成二维码BufferedImage
     *
     * @param content  二维码内容
     * @param size     二维码图片大小, 0为二维码的最小值
     * @param version  二维码version
     * @param ecc      纠错等级 CORRECT_H最高
     */
    public static BufferedImage encode(String content, int size, int version, char ecc)
            throws Exception {
        BufferedImage image = null;
        Qrcode qrcode = new Qrcode();
        qrcode.setQrcodeErrorCorrect(ecc);
        qrcode.setQrcodeEncodeMode('B');
        qrcode.setQrcodeVersion(version);
        // A null content throws NullPointerException here, before any drawing. The same UTF-8
        // bytes are checked for length below.
        byte[] contentBytes = content.getBytes("utf-8");

        //二维码边长 square = 21 + (version - 1) * 4
        //ratio = size / square, 默认ratio = 3
        double ratio = 3d;
        // Side length in modules, for example 21 + 8 * 4 = 53 for version 9.
        int square = 21 + ((version - 1) * 4);

        // A size of zero or less keeps the default of 3 px per module.
        if(size > 0) {
            // For example, size 300 at version 9 gives ratio 300 / 53 ≈ 5.66, so widthRatio
            // becomes 6 and padding becomes ceil(53 * 6 * 0.02) = 7.
            ratio = (size / (square * 1.0d));
        }

        //对ratio向上取整
        int widthRatio = (int)Math.ceil(ratio);

        //两边的padding宽度
        int padding = (int)Math.ceil(square * widthRatio * PADDING_RATIO);

        //最小留白长度5px
        if (padding < 5) {
            padding = 5;
        }

        //根据计算出来的widthRatio动态确定二维码的size
        int imageSize = (square * widthRatio + padding * 2);

        // This branch runs when the wanted scale is fractional. The canvas is first drawn at the
        // whole-number scale and shrunk afterwards. In the 300 example, imageSize 332 maps back to
        // 314, which rounds up to 320. That is drawn as floor(320 * 6 / 5.66) = 339 px, and
        // padding grows by (339 - 332) / 2 = 3 to 10.
        if(widthRatio > ratio) {
            //ps: 经过向上取整后, ratio与widthRatio与paddingRatio发生了改变, 重新调整计算
            int oldSize = (int)Math.ceil(imageSize * ratio / widthRatio);
            //向上补齐为10的整数倍
            int plus = oldSize % 10;
            int newSize = oldSize + (10 - plus);
            int newImageSize = (int)Math.floor(newSize * widthRatio / ratio);
            padding += (newImageSize - imageSize)/2;
            imageSize = newImageSize;
        } else {
            //向上补齐为10的整数倍
            int plus = imageSize % 10;
            // For example, size 0 at version 9 gives 53 * 3 + 2 * 5 = 169. toPlus is 1, padding
            // stays 5 because 1 / 2 is 0, and the extra pixel ends up on the right and bottom
            // edges.
            int toPlus = 10 - plus;
            padding += toPlus/2;
            imageSize += toPlus;
        }

        //创建图片
        image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_RGB);
        Graphics2D gs = image.createGraphics();
        //设置白色背景
        gs.setBackground(Color.WHITE);
        // clearRect fills with the background colour, so the whole canvas starts out white.
        gs.clearRect(0, 0, imageSize, imageSize);
        //绘制二维码
        gs.setColor(Color.BLACK);
        //内容所在字节长度，需要不超过可存储的最大字节
        if (contentBytes.length > 0 && contentBytes.length < 800) {
            //生成二维矩阵
            boolean[][] codeOut = qrcode.calQrcode(contentBytes);
            // The matrix is read as codeOut[column][row] and treated as square. Module (j, i)
            // becomes a widthRatio-sized square offset by padding.
            for (int i = 0; i < codeOut.length; i++) {
                for (int j = 0; j < codeOut.length; j++) {
                    if (codeOut[j][i]) {
                        gs.fillRect(j * widthRatio + padding, i * widthRatio + padding, widthRatio, widthRatio);
                    }
                }
            }
        } else {
            throw new Exception("QRCode content bytes length = " + contentBytes.length + " not in [0, 800].");
        }
        gs.dispose();
        image.flush();
        // Shrinks the canvas back to the requested scale. In the 300 example, ceil(5.66 * 339 / 6)
        // = 320, and resize keeps it at 320 because it is even.
        if(widthRatio > ratio) {
            //重新缩放
            image = resize(image, (int)Math.ceil(ratio*imageSize/widthRatio));
        }

        return image;
    }

    /**
     * 生成二维码BufferedImage
     *
     * @param content  二维码内容
     * @param size     二维码图片大小, 0为二维码的最小值
     */
    public static BufferedImage encode(String content, int size) throws Exception {
        // Uses version 9 and error correction level Q.
        return encode(content, size, DEFAULT_VERSION, CORRECT_Q);
    }

    /**
     * 生成二维码BufferedImage
     *
     * @param content  二维码内容
     * @param size     二维码图片大小, 0为二维码的最小值
     * @param version  二维码version, 9为53*53
     */
    public static BufferedImage encode(String content, int size, int version) throws Exception {
        return encode(content, size, version, CORRECT_Q);
    }

    /**
     * 生成二维码BufferedImage
     *
     * @param content  二维码内容
     * @param size     二维码图片大小, 0为二维码的最小值
     * @param ecc      纠错等级 CORRECT_H最高
     */
    public static BufferedImage encode(String content, int size, char ecc) throws Exception {
        return encode(content, size, DEFAULT_VERSION, ecc);
    }

    /**
     * 生成二维码BufferedImage
     *
     * @param content  二维码内容
     */
    public static BufferedImage encode(String content) throws Exception {
        // With size 0 this gives the 170 px image traced in encode.
        return encode(content, 0, DEFAULT_VERSION, CORRECT_Q);
    }

    /**
     * 根据二维码图片解码
     *
     * @param bufferedImage 二维码对应的BufferedImage
     */
    public static String decode(BufferedImage bufferedImage) throws DecodingFailedException,
            UnsupportedEncodingException {
        QRCodeDecoder decoder = new QRCodeDecoder();
        // The decoded bytes are read as UTF-8, the same encoding that encode writes.
        return new String(decoder.decode(new MyQRCodeImage(bufferedImage)), "utf-8");
    }

    /**
     * 下载二维码
     *
     * @param response  HttpServletResponse
     * @param filename  文件名
     * @param content   二维码内容
     * @param size      二维码图片大小, 0为二维码的最小值
     * @param imageType 二维码图片格式jpg png
     * @param logoPath  logo文件路径
     */
    public static void download(HttpServletResponse response, String filename, String content,
                                int size, String imageType, String logoPath) throws Exception {
        // Caps the requested size at 2000. A negative size passes through, and encode treats it
        // like 0.
        if(size > 2000) {
            size = 2000;
        }

        //生成二维码
        BufferedImage image = encode(content, size);

        //加入logo
        if(logoPath != null) {
            // markLogo draws into image in place, so no new image needs to be assigned.
            markLogo(image, logoPath);
        }

        // Uses the real width, which can differ from the request; for example, a request of 300
        // yields 320.
        filename = filename.replace("{size}", String.valueOf(image.getWidth()));

        InputStream inputStream = toInputStream(image, imageType);
        // The stream comes from an in-memory byte array, so available() is its full byte count and
        // can serve as the Content-Length.
        int length = inputStream.available();
        response.setContentType("application/x-msdownload");
        response.setContentLength(length);

        // The file name is encoded as GBK, and those bytes are carried through the header as
        // ISO-8859-1 characters.
        response.setHeader("Content-Disposition", "attachment;filename=" +
                new String(filename.getBytes("gbk"), "iso-8859-1"));
        byte[] bytes = new byte[1024];
        OutputStream outputStream = response.getOutputStream();
        int len;
        while((len = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, len);
        }
        // The output stream is flushed but not closed in this method.
        outputStream.flush();
    }

    /**
     * 下载二维码
     *
     * @param response  HttpServletResponse
     * @param filename  文件名
     * @param content   二维码内容
     * @param size      二维码图片大小, 0为二维码的最小值
     * @param imageType 二维码图片格式jpg png
     */
    public static void download(HttpServletResponse response, String filename, String content,
                                int size, String imageType) throws Exception {
        download(response, filename, content, size, imageType, null);
    }

    /**
     * 下载二维码
     *
     * @param response  HttpServletResponse
     * @param filename  文件名
     * @param content   二维码内容
     * @param size      二维码图片大小, 0为二维码的最小值
     */
    public static void download(HttpServletResponse response, String filename, String content,
                                int size) throws Exception {
        // Defaults to PNG and no logo.
        download(response, filename, content, size, IMAGE_TYPE_PNG);
    }

    /**
     * 生成并保存二维码图片
     *
     * @param destFile 目标文件
     * @param content 二维码内容
     * @param version 二维码版本
     * @param size 二维码尺寸
     */
    public static void createQrcodeFile(File destFile, String content, int version, int size) throws Exception {
        // If destFile names an existing directory, createNewFile does not replace it, and the
        // FileOutputStream constructor then throws.
        if(!destFile.exists() || !destFile.isFile()) {
            destFile.createNewFile();
        }

        OutputStream outputStream = new FileOutputStream(destFile);
        // Uses level H, the highest listed, because markLogo will cover the centre of this image
        // with LOGO_PATH.
        BufferedImage image = encode(content, size, version, CORRECT_H);
        markLogo(image, LOGO_PATH);
        InputStream inputStream = toInputStream(image, QRcodeUtils.IMAGE_TYPE_PNG);
        byte[] bytes = new byte[1024];
        int len;
        while((len = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, len);
        }
        inputStream.close();
        outputStream.close();
    }

    /**
     * 生成并获取二维码imageInputStream
     *
     * @param content 二维码内容
     * @param version 二维码版本
     * @param size 二维码尺寸
     */
    public static InputStream createInputStream(String content, int version, int size) throws Exception {
        // Uses the lowest level, L, and adds no logo.
        BufferedImage image = encode(content, size, version, CORRECT_L);
        return toInputStream(image, QRcodeUtils.IMAGE_TYPE_PNG);
    }

    /**
     * 生成并获取带logo的二维码imageInputStream(高纠错等级:30%纠错)
     *
     * @param content 二维码内容
     * @param version 二维码版本
     * @param size 二维码尺寸
     */
    public static InputStream getInputStream(String content, int version, int size) throws Exception {
        // Uses level H because the configured logo is pasted over the centre.
        BufferedImage image = encode(content, size, version, CORRECT_H);
        markLogo(image, LOGO_PATH);
        return toInputStream(image, QRcodeUtils.IMAGE_TYPE_PNG);
    }

    /**
     * 二维码加入logo
     *
     * @param qrcode    二维码
     * @param logoPath  logo文件路径
     */
    public static void markLogo(BufferedImage qrcode, String logoPath) throws IOException {
        // A null path, or a path to a file that does not exist, leaves the image unchanged.
        if(logoPath == null) {
            return;
        }
        File logoFile = new File(logoPath);
        if(logoFile.exists()) {
            Graphics2D gs = qrcode.createGraphics();

            int width = qrcode.getWidth();
            int height = qrcode.getHeight();

            BufferedImage logo = ImageIO.read(logoFile);
            //添加边框和圆角
            logo = setRadius(logo);
            //中间logo宽高为二维码宽高的3.5分之一
            float proportion = 3.5f;
            // The logo is scaled to about 1/3.5 of each side and centred; for example, 320 px
            // gives a 91 px logo at offset (320 - 91) / 2 = 114.
            int logoWidth = (int)(width / proportion);
            int logoHeight = (int)(height / proportion);
            int wx = (width - logoWidth) / 2;
            int wy = (height - logoHeight) / 2;

            // The QR image is opaque RGB, so SRC_ATOP at alpha 1 paints the logo like a normal
            // draw, with its transparent corners showing the code beneath.
            gs.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f));
            gs.drawImage(logo, wx, wy, logoWidth, logoHeight, null);
            gs.dispose();
            qrcode.flush();
        }
    }
    /**
     * 显示二维码
     *
     * @param response  HttpServletResponse
     * @param content   二维码内容
     * @param size      二维码图片大小, 0为二维码的最小值
     */
    public static void show(HttpServletResponse response, String content,
                                int size) throws Exception {
        //设定上限
        if(size > 2000) {
            size = 2000;
        }
        //生成二维码
        BufferedImage image = encode(content, size, DEFAULT_VERSION, CORRECT_H);
        //加入logo
        markLogo(image, LOGO_PATH);
        InputStream inputStream = toInputStream(image, IMAGE_TYPE_PNG);
        int length = inputStream.available();
        response.setContentLength(length);
        byte[] bytes = new byte[1024];
        OutputStream outputStream = response.getOutputStream();
        int len;
        while((len = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, len);
        }
        outputStream.flush();
    }

    /**
     * 获取指定长宽二维码inputStream
     *
     * @param content   二维码内容
     * @param size      二维码图片大小, 0为二维码的最小值
     * @param imageType 二维码图片格式jpg png
     * @param logoPath  logo文件路径
     */
    public static InputStream getQrcodeImageStream(String content, int size, String imageType,
                                                   String logoPath) throws Exception {
        // Same cap and default handling as download, but returns the bytes instead of writing them
        // to a response.
        if(size > 2000) {
            size = 2000;
        }

        //生成二维码
        BufferedImage image = encode(content, size);

        //加入logo
        if(logoPath != null) {
            markLogo(image, logoPath);
        }
        return toInputStream(image, imageType);
    }

    /**
     * 获取指定长宽二维码inputStream
     *
     * @param content   二维码内容
     * @param size      二维码图片大小, 0为二维码的最小值
     * @param imageType 二维码图片格式jpg png
     */
    public static InputStream getQrcodeImageStream(String content, int size,
                                                   String imageType) throws Exception {
        return getQrcodeImageStream(content, size, imageType, null);
    }

    /**
     * 根据bufferedImage获取inputStream
     *
     * @param bufferedImage 二维码对应的BufferedImage
     * @param imageType 二维码图片格式jpg png
     */
    public static InputStream toInputStream(BufferedImage bufferedImage, String imageType)
            throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageOutputStream imageOutput = ImageIO.createImageOutputStream(byteArrayOutputStream);
        // Only "jpg" selects JPEG; any other imageType, including null, produces PNG.
        if(IMAGE_TYPE_JPEG.equals(imageType)) {
            //以JPG格式写入图像
            Iterator<ImageWriter> iterator = ImageIO.getImageWritersByFormatName("jpeg");
            // Takes the first JPEG writer that ImageIO has registered; if none exists, next()
            // throws NoSuchElementException.
            ImageWriter imageWriter = iterator.next();
            ImageWriteParam imageWriteParam = imageWriter.getDefaultWriteParam();
            //设置压缩
            imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            //压缩比率 0-1之间    1是最高质量
            imageWriteParam.setCompressionQuality(1);

            imageWriter.setOutput(imageOutput);

            IIOImage iioImage = new IIOImage(bufferedImage, null, null);

            imageWriter.write(null, iioImage, imageWriteParam);
            imageWriter.dispose();
        } else {
            ImageIO.write(bufferedImage, IMAGE_TYPE_PNG, imageOutput);
        }
        // Closing flushes the encoded bytes into the byte array, so this must happen before
        // toByteArray.
        imageOutput.close();

        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    /**
     * This scales the image to fill the canvas at the origin. An odd size gets an even canvas one
     * pixel wider, so 219 becomes 220.
     */
    private static BufferedImage resize(BufferedImage image, int size) {
        //奇数size需要转换为偶数
        int width = (size % 2) > 0 ? size + 1 : size;
        BufferedImage bufferedImage = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        Graphics2D gs = bufferedImage.createGraphics();
        //设置白色背景
        gs.setBackground(Color.WHITE);
        gs.clearRect(0, 0, width, width);
        //填充黑色底色
        gs.setColor(Color.BLACK);
        // The black fill is fully covered by the opaque image that is scaled over the whole
        // canvas.
        gs.fillRect(0, 0, width, width);
        // Scales the source to width × width, stretching it if the source is not that size.
        gs.drawImage(image, 0, 0, width, width, null);
        gs.dispose();
        image.flush();
        return bufferedImage;
    }

    /**
     * 二维码logo切圆角
     */
    public static BufferedImage setRadius(BufferedImage srcImage, int radius, int stroke, int padding)
            throws IOException {
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();
        // Adds a padding margin on every side, so a 100 × 100 logo with padding 5 gets a 110 × 110
        // canvas.
        int canvasWidth = width + padding * 2;
        int canvasHeight = height + padding * 2;

        // ARGB keeps the corners outside the rounded rectangle transparent.
        BufferedImage image = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gs = image.createGraphics();

        gs.setComposite(AlphaComposite.Src);
        gs.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        //设置画笔颜色
        gs.setColor(Color.WHITE);
        //绘制圆角矩形
        gs.fill(new RoundRectangle2D.Float(0, 0, canvasWidth, canvasHeight, radius, radius));
        //只在已绘制的区域上绘制
        gs.setComposite(AlphaComposite.SrcAtop);
        //画图
        gs.drawImage(setClip(srcImage, radius), padding, padding, null);
        // A stroke of 0 skips the border; otherwise a light grey rounded outline is drawn just
        // inside the padding.
        if (stroke != 0) {
            //画边细线
            gs.setColor(new Color(240, 240, 240));
            //边框粗细
            gs.setStroke(new BasicStroke(stroke));
            //画边框弧度
            gs.drawRoundRect(padding, padding, canvasWidth - 2 * padding - 1, canvasHeight - 2 * padding - 1, radius, radius);
        }
        gs.dispose();
        return image;
    }

    /**
     * 二维码logo切圆角 圆角弧度 = 原图像 (width + height) / 7
     * 宽度padding = 5px 边框stroke = 2
     */
    public static BufferedImage setRadius(BufferedImage srcImage) throws IOException {
        // Border width 2, with the default radius and padding.
        return setRadius(srcImage, 2);
    }

    /**
     * 二维码logo切圆角 圆角弧度 = 原图像 (width + height) / 7 , 宽度padding = 5px
     */
    public static BufferedImage setRadius(BufferedImage srcImage, int stroke) throws IOException {
        // For example, a 100 × 100 logo gives radius (100 + 100) / 7 = 28.
        int radius = (srcImage.getWidth() + srcImage.getHeight()) / 7;
        return setRadius(srcImage, radius, stroke, 5);
    }


    /**
     * 图片切圆角
     *
     * @param srcImage 源图
     * @param radius 圆角弧度
     */
    public static BufferedImage setClip(BufferedImage srcImage, int radius) {
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gs = image.createGraphics();
        gs.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Pixels outside this rounded clip are never drawn, so they keep the transparent initial
        // value of the new ARGB image.
        gs.setClip(new RoundRectangle2D.Double(0, 0, width, height, radius, radius));//圆角矩形
        gs.drawImage(srcImage, 0, 0, null);
        gs.dispose();
        return image;
    }

}
