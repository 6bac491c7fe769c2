/*
 * Stand-in for the RootHub site's API, for running and testing the app on a machine without the
 * real site. It serves /api/index.php?action=login|register|me|resources|categories|download from
 * stubs/site-data.txt, keeps users and tokens in memory and builds each module zip on request.
 * Run: java stubs/SiteServer.java [port] [data file]   (JDK only; port 8765 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SiteServer {
    static final Map<String, String> cats = new LinkedHashMap<>();
    static final List<String[]> resources = new ArrayList<>();
    static final Map<String, String> passwords = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String data = args.length > 1 ? args[1] : "stubs/site-data.txt";
        for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = (line + "\t\t\t\t\t\t\t\t").split("\t", -1);
            if (f[0].equals("cat")) cats.put(f[1], f[2]);
            if (f[0].equals("res")) resources.add(f);
            if (f[0].equals("user")) passwords.put(f[1], f[2]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SiteServer::handle);
        server.start();
        System.out.println("site stand-in on http://127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        String action = p.getOrDefault("action", "");
        if (!ex.getRequestURI().getPath().equals("/api/index.php")) {
            send(ex, 200, "text/html; charset=utf-8", "<h1>RootHub</h1>".getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("login") || action.equals("register")) {
            String name = p.getOrDefault("username", ""), pass = p.getOrDefault("password", "");
            String error = name.isEmpty() || pass.isEmpty() ? "请填写用户名和密码"
                    : action.equals("register") ? (passwords.containsKey(name) ? "用户名已被占用" : null)
                    : !passwords.containsKey(name) ? "用户不存在"
                    : !passwords.get(name).equals(pass) ? "密码错误" : null;
            if (error != null) {
                json(ex, 400, "{\"ok\":false,\"error\":" + q(error) + "}");
                return;
            }
            passwords.putIfAbsent(name, pass);
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
            tokens.put(token.toString(), name);
            json(ex, 200, "{\"ok\":true,\"token\":" + q(token.toString()) + ",\"user\":{\"username\":" + q(name) + "}}");
        } else if (action.equals("me")) {
            int uid = new ArrayList<>(passwords.keySet()).indexOf(user) + 1;
            json(ex, user == null ? 401 : 200, user == null ? "{\"ok\":false,\"error\":\"未登录\"}"
                    : "{\"ok\":true,\"data\":{\"id\":" + uid + ",\"username\":" + q(user) + "}}");
        } else if (action.equals("categories")) {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, String> c : cats.entrySet()) {
                out.append(out.length() == 0 ? "" : ",").append("{\"name\":").append(q(c.getValue()))
                        .append(",\"slug\":").append(q(c.getKey())).append("}");
            }
            json(ex, 200, "{\"ok\":true,\"data\":[" + out + "]}");
        } else if (action.equals("resources")) {
            int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
            String site = "http://" + ex.getRequestHeaders().getFirst("Host");
            StringBuilder out = new StringBuilder();
            int total = 0;
            for (String[] r : resources) {
                boolean hasModule = !r[7].isEmpty();
                if (p.containsKey("files") && p.get("files").equals("1") && !hasModule) continue;
                if (p.containsKey("cat") && !p.get("cat").equals(r[6])) continue;
                if (total++ >= limit) continue;
                int size = hasModule ? zip(r).length : 0;
                out.append(out.length() == 0 ? "" : ",").append("{\"id\":").append(r[1])
                        .append(",\"name\":").append(q(r[2])).append(",\"description\":").append(q(r[3]))
                        .append(",\"icon\":").append(q(r[4])).append(",\"featured\":").append(r[5].equals("1"))
                        .append(",\"url\":").append(q(site + "/?p=resource&id=" + r[1]))
                        .append(",\"download_url\":").append(q(hasModule ? "/api/index.php?action=download&id=" + r[1] : ""))
                        .append(",\"category\":{\"name\":").append(q(cats.getOrDefault(r[6], "")))
                        .append(",\"slug\":").append(q(r[6])).append("}")
                        .append(hasModule ? ",\"file\":{\"size\":" + size + ",\"size_text\":" + q(String.format("%.1f KB", size / 1024.0)) + "}" : "")
                        .append("}");
            }
            json(ex, 200, "{\"ok\":true,\"total\":" + total + ",\"data\":[" + out + "]}");
        } else if (action.equals("download")) {
            String[] found = null;
            for (String[] r : resources) if (r[1].equals(p.get("id")) && !r[7].isEmpty()) found = r;
            if (user == null || found == null) {
                json(ex, user == null ? 401 : 404, "{\"ok\":false,\"error\":" + q(user == null ? "未登录" : "没有这个模块") + "}");
            } else {
                send(ex, 200, "application/zip", zip(found));
            }
        } else {
            json(ex, 404, "{\"ok\":false,\"error\":\"未知操作\"}");
        }
    }

    /** A module zip with the module.prop that the managers read. */
    static byte[] zip(String[] r) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("module.prop"));
        zip.write(("id=" + r[7] + "\nname=" + r[2] + "\nversion=v1\nversionCode=1\ndescription=" + r[3] + "\n")
                .getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String q(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
