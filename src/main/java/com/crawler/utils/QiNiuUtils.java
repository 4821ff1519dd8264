/*
 * Downloads images by URL, optionally crops them, uploads the bytes to Qiniu storage and returns
 * the public address under the configured domain. A static initializer reads the settings once and
 * builds the Auth object that signs every upload token. Both transfer and the URL form of cutImage
 * follow the same path: toByte, then an optional crop, then upload, then DOMAIN plus the file
 * name. Either returns null when the download fails. A failed upload is reported through Warner
 * and then thrown as an unchecked exception.
 */
package com.crawler.utils;

import com.crawler.client.http.RestHttpClient;
import com.crawler.common.config.UtilProperties;
import com.crawler.rest.utils.Warner;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 七牛
 */
public class QiNiuUtils {

	private static final Logger logger = LoggerFactory.getLogger(QiNiuUtils.class);
	private static Properties properties;

	// 七牛域名
	public static final String DOMAIN;
	private static final String ACCESS_KEY;
	private static final String SECRET_KEY;
	private static final String BUCKET_NAME;
	// 鉴权对象Auth
	private static final Auth auth;
	static {
		// Settings from UtilProperties are loaded first, and qiniu.properties from the classpath
		// is then loaded into the same object when present, so its keys replace any earlier
		// values.
		try {
			properties = UtilProperties.getProperties();
			InputStream stream = QiNiuUtils.class.getClassLoader().getResourceAsStream("qiniu.properties");
			if (stream != null) {
				properties.load(stream);
				stream.close();
			}
		} catch (Exception ex) {
			// A read failure is only logged, and the fields below still read from whatever
			// properties holds.
			logger.warn("Read config.properties error.", ex);
		}

		DOMAIN = properties.getProperty("qiniu.domain");
		ACCESS_KEY = properties.getProperty("qiniu.access_key");
		SECRET_KEY = properties.getProperty("qiniu.secret_key");
		BUCKET_NAME = properties.getProperty("qiniu.bucket");
		// Built once, and every token request reuses it.
		auth = Auth.create(ACCESS_KEY, SECRET_KEY);
	}

	/**
	 * 获取上传凭证
	 * @return
	 */
	public static String getUpToken() {
		// Expiry is 3600 * 10 * 10 = 360000 seconds, i.e. 100 hours.
		return auth.uploadToken(BUCKET_NAME, null, 3600 * 10 * 10, null, true);
	}

	/**
	 * 获取上传凭证
	 * @return
	 */
	public static String getUpToken(String bucketName) {
		// Same 100-hour expiry as getUpToken(), but signed for the given bucket instead of the
		// configured one.
		return auth.uploadToken(bucketName, null, 3600 * 10 * 10, null, true);
	}

	/**
	 * 
	 * @param data
	 * @param fileName
	 * @throws IOException
	 */
	public static void upload(byte[] data, String fileName) throws IOException {
		try {
			// A new UploadManager is created for each call, so uploads share no manager state.
			UploadManager uploadManager = new UploadManager();
			// ...生成上传凭证，然后准备上传
			Response res = uploadManager.put(data, fileName, getUpToken());
			System.out.println(res.bodyString());
		} catch (QiniuException e) {
			Response r = e.response;
			// 请求失败时打印的异常的信息
			System.out.println(String.valueOf(r));
			// Warner receives the response body when there is one, otherwise the exception
			// message, and an error while reading that body is swallowed so the RuntimeException
			// below is still thrown.
			try {
				// 响应的文本信息
				Warner.send(r == null ? e.getMessage() : r.bodyString());
			} catch (QiniuException e1) {
				// ignore
			}
			// Callers get an unchecked exception rather than an IOException, and the Qiniu
			// exception is not attached as its cause.
			throw new RuntimeException("上传失败");
		}
	}

	public static JSONObject imageInfo(String url) {
		RestHttpClient client = new RestHttpClient();
		// Appends the imageInfo query to the image URL and parses the reply as JSON.
		return client.getForObject(url + "?imageInfo", JSONObject.class);
	}

	/**
	 * 图片转存
	 * @param url
	 * @param fileName
	 * @throws IOException
	 */
	public static String transfer(String url, String fileName) throws IOException {
		if (fileName == null) {
			// The generated name keeps the extension of the url's last path part, so "…/a.png" gives
			// a ".png" name.
			String name = url.substring(url.lastIndexOf("/") + 1);
			// lastIndexOf keeps only the final extension, so "a.b.jpg" gives ".jpg", and a last
			// part with no dot gives the bare id.
			fileName = StringUtils.uniqueId() + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
		}

		byte[] data = toByte(url);
		// Null means toByte failed to download, so nothing is uploaded and null is passed on.
		if (data == null) {
			return null;
		} else {
			upload(data, fileName);
		}

		return DOMAIN + "/" + fileName;
	}

	/**
	 * 图片转存,根据url名称与StringUtils.uniqueId()生成fileName
	 * @param url
	 * @throws IOException
	 */
	public static String transfer(String url) throws IOException {
		return transfer(url, null);
	}

	/**
	 * 
	 * @param urlString
	 * @return
	 */
	public static byte[] toByte(String urlString) {
		try {
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			// Connecting and each read wait at most 5 seconds; the loop below buffers the whole
			// body in memory.
			con.setConnectTimeout(5 * 1000);
			con.setReadTimeout(5 * 1000);
			InputStream is = con.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n = 0;
			// read returns -1 at end of stream, and each chunk of up to 4096 bytes is appended in
			// order.
			while (-1 != (n = is.read(buffer))) {
				output.write(buffer, 0, n);
			}
			is.close();
			return output.toByteArray();
		} catch (IOException ex) {
			// Any IOException, timeouts included, is logged with the URL and turned into null,
			// which callers check.
			logger.error(urlString + "#" + ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 
	 * @param src
	 * @param top
	 * @param right
	 * @param bottom
	 * @param left
	 * @return
	 * @throws IOException
	 */
	public static byte[] cutImage(byte[] src, double top, double right, double bottom, double left) throws IOException {
		// 根据制定的图片格式查询已注册的 ImageReader，并返回 Iterator 类型的实例
		Iterator<ImageReader> iterator = ImageIO.getImageReadersByFormatName("jpg");
		// Takes the first registered JPEG reader, but the pixels are decoded by ImageIO.read on
		// the same stream below.
		ImageReader reader = iterator.next();

		InputStream in = new ByteArrayInputStream(src);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageInputStream iis = ImageIO.createImageInputStream(in);

		reader.setInput(iis, true);

		BufferedImage bufferedImage = ImageIO.read(iis);
		//获取图片的宽和高；
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();

		// Each margin is a fraction of the side it trims, truncated to int. For width 1000 with
		// left 0.1 and right 0.2: x = 100 and w = 1000 - 100 - 200 = 700.
		int x = (int) (width * left);
		int y = (int) (height * top);
		int w = width - x - (int) (width * right);
		int h = height - y - (int) (height * bottom);
		// TYPE_INT_RGB gives an output with no alpha channel.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// 将原图左上方的裁掉部分移出画布
		image.getGraphics().drawImage(bufferedImage, -x, -y, width, height, null);

		// Always encoded as JPEG, whatever the source format.
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * 图片裁剪,保存至七牛服务器,并返回图片url
	 * @param url
	 * @param top[0-1]
	 * @param right[0-1]
	 * @param bottom[0-1]
	 * @param left[0-1]
	 * @return
	 * @throws IOException
	 */
	public static String cutImage(String url, double top, double right, double bottom, double left) throws IOException {
		byte[] src = toByte(url);
		if (src == null) {
			return null;
		}
		byte[] bytes = cutImage(src, top, right, bottom, left);
		// The ".jpg" suffix matches the JPEG bytes that the crop always produces.
		String fileName = StringUtils.uniqueId() + ".jpg";

		upload(bytes, fileName);
		return DOMAIN + "/" + fileName;
	}

}
