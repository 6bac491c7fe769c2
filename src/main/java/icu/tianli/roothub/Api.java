package icu.tianli.roothub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** 站点接口：HttpURLConnection 收发文本与下载文件，登录态以 Bearer token 发送。 */
public final class Api {
    private Api() {}

    public static String get(String url, String token) throws IOException {
        return readText(open(url, token, "GET"));
    }

    public static String post(String url, String body, String token) throws IOException {
        HttpURLConnection conn = open(url, token, "POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return readText(conn);
    }

    /** 拼表单：form("a", "1", "b", "2") 得到 a=1&b=2，各部分按 UTF-8 编码。 */
    public static String form(String... keyValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /** 去空白，缺协议时补 http://，去掉末尾的 /。 */
    public static String normalizeHost(String host) {
        String h = host == null ? "" : host.trim();
        if (h.length() > 0 && !h.contains("://")) h = "http://" + h;
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        return h;
    }

    /** 下载到 dir/name 并返回该文件；错误状态码抛出异常。 */
    public static File download(String url, String token, File dir, String name) throws IOException {
        HttpURLConnection conn = open(url, token, "GET");
        int code = conn.getResponseCode();
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        dir.mkdirs();
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        InputStream in = conn.getInputStream();
        copy(in, out);
        in.close();
        out.close();
        return file;
    }

    private static HttpURLConnection open(String url, String token, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        if (token != null && token.length() > 0) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    /** 错误状态码时仍读出响应体，让服务端的 error 文字能显示出来。 */
    private static String readText(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) throw new IOException("HTTP " + conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        in.close();
        conn.disconnect();
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
}
