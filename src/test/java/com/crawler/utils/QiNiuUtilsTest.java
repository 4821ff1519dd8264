/*
 * Runs QiNiuUtils against a local fake Qiniu server started once for the class. The SDK's global
 * Config.zone points at QiNiuUtils.DOMAIN so uploads and downloads reach that server. Tests cover
 * upload tokens, upload and download, rejection under a wrong signing secret, copying a picture to
 * a new key, cropping, and image info.
 */
package com.crawler.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qiniu.common.Config;
import com.qiniu.common.Zone;
import com.qiniu.util.UrlSafeBase64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qiniu.QiniuServer;

public class QiNiuUtilsTest {

    private static QiniuServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new QiniuServer(18090, "test-access-key", "test-secret-key");
        server.start();
        // Config.zone is global, so any test that changes it must put this value back.
        Config.zone = new Zone(QiNiuUtils.DOMAIN, QiNiuUtils.DOMAIN);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A new TYPE_INT_RGB image is all black; only its size matters.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void upTokensAreScopedToTheBucket() throws Exception {
        // The token's colon-separated parts end with the URL-safe Base64 policy. Decoding part 2
        // exposes the JSON scope, which must name the given bucket, or the default bucket when
        // none is given.
        String policy = new String(UrlSafeBase64.decode(QiNiuUtils.getUpToken("other-bucket").split(":")[2]), "utf-8");
        assertTrue(policy.contains("\"scope\":\"other-bucket\""));
        policy = new String(UrlSafeBase64.decode(QiNiuUtils.getUpToken().split(":")[2]), "utf-8");
        assertTrue(policy.contains("\"scope\":\"test-bucket\""));
    }

    @Test
    public void uploadStoresTheBytes() throws Exception {
        QiNiuUtils.upload("hello".getBytes("utf-8"), "hello.txt");
        assertArrayEquals("hello".getBytes("utf-8"), QiNiuUtils.toByte(QiNiuUtils.DOMAIN + "/hello.txt"));
    }

    @Test
    public void uploadWithAWrongSecretKeyFails() throws Exception {
        // A second fake server on its own port checks signatures against a different secret, so
        // the configured credentials are refused and upload must throw with this message.
        QiniuServer other = new QiniuServer(18091, "test-access-key", "another-secret-key");
        other.start();
        Config.zone = new Zone("http://127.0.0.1:18091", "http://127.0.0.1:18091");
        try {
            QiNiuUtils.upload(new byte[] {1}, "refused.bin");
            fail();
        } catch (RuntimeException ex) {
            assertEquals("上传失败", ex.getMessage());
        } finally {
            // Restored in finally so later tests reach the shared server again.
            Config.zone = new Zone(QiNiuUtils.DOMAIN, QiNiuUtils.DOMAIN);
            other.stop();
        }
    }

    @Test
    public void transferCopiesAPicture() throws Exception {
        byte[] picture = png(30, 20);
        QiNiuUtils.upload(picture, "source.png");
        String copied = QiNiuUtils.transfer(QiNiuUtils.DOMAIN + "/source.png");
        // Without a name the copy gets a generated key that keeps the .png extension; with a name
        // the returned URL is DOMAIN plus that name.
        assertTrue(copied.startsWith(QiNiuUtils.DOMAIN + "/") && copied.endsWith(".png"));
        assertArrayEquals(picture, QiNiuUtils.toByte(copied));
        assertEquals(QiNiuUtils.DOMAIN + "/named.png", QiNiuUtils.transfer(QiNiuUtils.DOMAIN + "/source.png", "named.png"));
        assertArrayEquals(picture, QiNiuUtils.toByte(QiNiuUtils.DOMAIN + "/named.png"));

        // An unreachable source makes transfer return null, and toByte returns null for a missing
        // key.
        assertNull(QiNiuUtils.transfer("http://127.0.0.1:1/missing.png", "missing.png"));
        assertNull(QiNiuUtils.toByte(QiNiuUtils.DOMAIN + "/missing.png"));
    }

    @Test
    public void cutImageStoresTheCroppedJpeg() throws Exception {
        QiNiuUtils.upload(png(100, 50), "wide.png");
        // A 70x40 result from a 100x50 source means the four fractions remove 30% of the width (30
        // px) and 20% of the height (10 px); the stored copy must start with the JPEG marker.
        String url = QiNiuUtils.cutImage(QiNiuUtils.DOMAIN + "/wide.png", 0.1, 0.2, 0.1, 0.1);
        byte[] jpeg = QiNiuUtils.toByte(url);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(70, image.getWidth());
        assertEquals(40, image.getHeight());
        // A missing source makes cutImage return null rather than throw.
        assertNull(QiNiuUtils.cutImage(QiNiuUtils.DOMAIN + "/missing.png", 0.1, 0.2, 0.1, 0.1));
    }

    @Test
    public void imageInfoGivesThePictureSize() throws Exception {
        QiNiuUtils.upload(png(64, 32), "info.png");
        JSONObject info = QiNiuUtils.imageInfo(QiNiuUtils.DOMAIN + "/info.png");
        assertEquals(64, info.getInt("width"));
        assertEquals(32, info.getInt("height"));
        assertEquals("png", info.getString("format"));
    }
}
