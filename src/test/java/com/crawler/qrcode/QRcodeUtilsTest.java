/*
 * Checks QRcodeUtils by decoding what it produces: each image, whether returned directly, written
 * to a mock servlet response, returned as a stream or saved to a file, must decode back to the
 * original text. Images drawn with the logo must also have a red center pixel. JPEG output must
 * start with the JPEG start-of-image marker.
 */
package com.crawler.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;

public class QRcodeUtilsTest {

    /**
     * Mixes non-ASCII characters with URL punctuation so the round trip covers multi-byte content.
     */
    private static final String CONTENT = "https://example.com/订单?id=1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static BufferedImage read(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    private static BufferedImage read(InputStream stream) throws Exception {
        return ImageIO.read(stream);
    }

    /**
     * A red center pixel is taken as proof that the logo was drawn over the code's middle; the
     * code must still decode with the logo covering it.
     */
    private static void assertLogo(BufferedImage image) {
        assertEquals(Color.RED.getRGB(), image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
    }

    @Test
    public void encodedContentDecodes() throws Exception {
        assertEquals(CONTENT, QRcodeUtils.decode(QRcodeUtils.encode(CONTENT)));
        assertEquals(CONTENT, QRcodeUtils.decode(QRcodeUtils.encode(CONTENT, 200)));
        assertEquals("ABC123", QRcodeUtils.decode(QRcodeUtils.encode("ABC123", 300, 5)));
        // Non-ASCII content with QRcodeUtils.CORRECT_H as the third argument must also survive the
        // round trip.
        assertEquals("二维码", QRcodeUtils.decode(QRcodeUtils.encode("二维码", 0, QRcodeUtils.CORRECT_H)));
        // With these arguments the bottom-right pixel must be white, so the image's edge is
        // background.
        BufferedImage odd = QRcodeUtils.encode(CONTENT, 252, 8);
        assertEquals(Color.WHITE.getRGB(), odd.getRGB(odd.getWidth() - 1, odd.getHeight() - 1));
        // An empty string is rejected with an exception whose message states the zero byte length.
        try {
            QRcodeUtils.encode("");
            fail();
        } catch (Exception ex) {
            assertEquals("QRCode content bytes length = 0 not in [0, 800].", ex.getMessage());
        }
    }

    @Test
    public void downloadAndShowWriteDecodableImages() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The {size} placeholder in the file name is replaced by the image's pixel width, e.g. an
        // image 200 wide is named qr_200.png.
        QRcodeUtils.download(response, "qr_{size}.png", CONTENT, 200);
        BufferedImage image = read(response.getContentAsByteArray());
        assertEquals("attachment;filename=qr_" + image.getWidth() + ".png", response.getHeader("Content-Disposition"));
        assertEquals(CONTENT, QRcodeUtils.decode(image));

        response = new MockHttpServletResponse();
        QRcodeUtils.download(response, "qr.jpg", CONTENT, 200, QRcodeUtils.IMAGE_TYPE_JPEG, QRcodeUtils.LOGO_PATH);
        byte[] jpeg = response.getContentAsByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the requested type was honored.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(CONTENT, QRcodeUtils.decode(read(jpeg)));

        response = new MockHttpServletResponse();
        QRcodeUtils.download(response, "qr.png", CONTENT, 200, QRcodeUtils.IMAGE_TYPE_PNG, QRcodeUtils.LOGO_PATH);
        image = read(response.getContentAsByteArray());
        assertLogo(image);
        assertEquals(CONTENT, QRcodeUtils.decode(image));

        response = new MockHttpServletResponse();
        // show must draw the logo although no logo path is passed.
        QRcodeUtils.show(response, CONTENT, 200);
        image = read(response.getContentAsByteArray());
        assertLogo(image);
        assertEquals(CONTENT, QRcodeUtils.decode(image));
    }

    @Test
    public void streamsAndFileHoldDecodableCodes() throws Exception {
        // ImageIO can buffer streams in temp files in its cache directory; an empty folder that
        // stays empty shows toInputStream encodes in memory.
        ImageIO.setCacheDirectory(folder.newFolder());
        try {
            InputStream jpeg = QRcodeUtils.toInputStream(QRcodeUtils.encode(CONTENT), QRcodeUtils.IMAGE_TYPE_JPEG);
            assertEquals(0, ImageIO.getCacheDirectory().list().length);
            assertEquals(CONTENT, QRcodeUtils.decode(read(jpeg)));
        } finally {
            // Null restores ImageIO's default cache location for the code that runs afterwards.
            ImageIO.setCacheDirectory(null);
        }
        assertEquals(CONTENT, QRcodeUtils.decode(read(QRcodeUtils.getQrcodeImageStream(CONTENT, 200, "png"))));
        // createInputStream output is only checked for decoding, while getInputStream and
        // createQrcodeFile output must also carry the logo.
        assertEquals(CONTENT, QRcodeUtils.decode(read(QRcodeUtils.createInputStream(CONTENT, 9, 200))));
        BufferedImage image = read(QRcodeUtils.getInputStream(CONTENT, 9, 200));
        assertLogo(image);
        assertEquals(CONTENT, QRcodeUtils.decode(image));
        File file = new File(folder.getRoot(), "qr.png");
        QRcodeUtils.createQrcodeFile(file, CONTENT, 9, 200);
        image = ImageIO.read(file);
        assertLogo(image);
        assertEquals(CONTENT, QRcodeUtils.decode(image));
    }
}
