package qiniu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 七牛存储的替身(stand-in), 只用JDK的HttpServer: 表单上传(校验上传凭证)、按key下载、?imageInfo。
 * 启动: java stubs/server/qiniu/QiniuServer.java 端口 accessKey secretKey
 */
public class QiniuServer {

    private static final Pattern DEADLINE = Pattern.compile("\"deadline\"\\s*:\\s*(\\d+)");

    private final HttpServer server;

    private final String accessKey;

    private final String secretKey;

    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    /**
     * @param port 端口
     * @param accessKey 接受的accessKey
     * @param secretKey 校验签名的secretKey
     */
    public QiniuServer(int port, String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new QiniuServer(Integer.parseInt(args[0]), args[1], args[2]).start();
    }

    /**
     * 开始服务
     */
    public void start() {
        server.start();
    }

    /**
     * 停止服务
     */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
            String key = exchange.getRequestURI().getPath().substring(1);
            if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else if (!files.containsKey(key)) {
                send(exchange, 404, "application/json", "{\"error\":\"file not found\"}");
            } else if ("imageInfo".equals(exchange.getRequestURI().getQuery())) {
                send(exchange, 200, "application/json", imageInfo(files.get(key)));
            } else {
                send(exchange, 200, "application/octet-stream", files.get(key));
            }
        } catch (Exception ex) {
            send(exchange, 500, "application/json", "{\"error\":\"" + ex + "\"}");
        }
    }

    private void upload(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> fields = multipart(readAll(exchange.getRequestBody()), boundary);
        String token = fields.containsKey("token") ? new String(fields.get("token"), StandardCharsets.UTF_8) : "";
        if (!validToken(token) || !fields.containsKey("file")) {
            send(exchange, 401, "application/json", "{\"error\":\"bad token\"}");
            return;
        }
        byte[] data = fields.get("file");
        // A URL-safe Base64 of a plain SHA-1, lacking the prefix byte of the real service's etag,
        // so it never equals the hash that service returns for the same file.
        String hash = Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        String key = fields.containsKey("key") ? new String(fields.get("key"), StandardCharsets.UTF_8) : hash;
        files.put(key, data);
        send(exchange, 200, "application/json", "{\"hash\":\"" + hash + "\",\"key\":\"" + key + "\"}");
    }

    private boolean validToken(String token) throws Exception {
        String[] parts = token.split(":");
        if (parts.length != 3 || !accessKey.equals(parts[0])) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String sign = Base64.getUrlEncoder().encodeToString(mac.doFinal(parts[2].getBytes(StandardCharsets.UTF_8)));
        if (!sign.equals(parts[1])) {
            return false;
        }
        Matcher deadline = DEADLINE.matcher(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        // Only the signature and the deadline in the policy are checked; scope and other
        // put-policy fields are ignored, so any key is accepted, while the real service refuses a
        // key outside the token's scope.
        return deadline.find() && Long.parseLong(deadline.group(1)) > System.currentTimeMillis() / 1000;
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(text);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headerEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, start + boundary.length());
            if (headerEnd < 0 || next < 0) {
                break;
            }
            name.region(start, headerEnd);
            if (name.find()) {
                byte[] value = new byte[next - headerEnd - 4];
                System.arraycopy(body, headerEnd + 4, value, 0, value.length);
                fields.put(name.group(1), value);
            }
            start = next + 2;
        }
        return fields;
    }

    private static String imageInfo(byte[] data) throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            throw new IOException("not an image");
        }
        ImageReader reader = readers.next();
        reader.setInput(input);
        BufferedImage image = reader.read(0);
        // Only size, format, width and height are returned, without the colorModel field of the
        // real imageInfo.
        return "{\"size\":" + data.length + ",\"format\":\"" + reader.getFormatName().toLowerCase()
                + "\",\"width\":" + image.getWidth() + ",\"height\":" + image.getHeight() + "}";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
