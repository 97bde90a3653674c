// Stand-in for the game's control server (the launcher's routes): device registration (v2/servlet/DeviceInit), the
// update check (v2/servlet/UpdateCheck), package download with Range (pkg/...), the statistics beacon
// (v2/log/DownloadUpdate) and the crash-log upload (v2/log/LogUpload). Updates are answered from
// <data>/control/updates.json, a list of {"type", "ver", "file", optional "target" (the full file a patch makes),
// optional "from" (the only version a patch applies to), optional "must"}, file names relative to <data>/control;
// sizes and MD5s are computed from the files. What reaches the server is kept in memory and printed.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlRoutes {
    /** Device registrations, beacons (the DownloadUpdate query's fields) and uploads (form fields; REPORT_FILE = the file's bytes as ISO-8859-1). */
    public static final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public static final List<Map<String, String>> beacons = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public static final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static void register(HttpServer server, final File data) {
        final File root = new File(data, "control");
        server.createContext("/v2/servlet/DeviceInit", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> form = query(new String(body(ex), StandardCharsets.UTF_8));
                devices.add(form);
                String mark = form.get("device_mark");
                if (mark == null || "".equals(mark) || "null".equals(mark)) {
                    mark = md5((form.get("imei") + "|" + form.get("mac") + "|" + form.get("imsi") + "|" + form.get("brand")
                            + "|" + form.get("mobile") + "|" + form.get("device_id")).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
                }
                System.out.println("control: DeviceInit " + form + " -> " + mark);
                send(ex, 200, "{\"result\":1,\"args\":{\"device_mark\":\"" + mark + "\"}}");
            }
        });
        server.createContext("/v2/servlet/UpdateCheck", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    send(ex, 200, updateCheck(ex, root).toString());
                } catch (Exception e) {
                    send(ex, 500, String.valueOf(e));
                }
            }
        });
        server.createContext("/pkg/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                download(ex, new File(root, ex.getRequestURI().getPath().substring("/pkg/".length())));
            }
        });
        server.createContext("/v2/log/DownloadUpdate", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                beacons.add(q);
                System.out.println("control: DownloadUpdate " + q);
                send(ex, 200, "{\"result\":1}");
            }
        });
        server.createContext("/v2/log/LogUpload", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> form = multipart(ex);
                form.putAll(query(ex.getRequestURI().getRawQuery()));
                String file = form.get("REPORT_FILE");
                System.out.println("control: LogUpload " + (file == null ? "without file" : file.length() + " bytes"));
                if (file == null) {
                    send(ex, 200, "{\"result\":\"0\"}");
                    return;
                }
                uploads.add(form);
                // the crash reporter reads JSON, the error-report screen (which sends cpu_api) a plain 1
                send(ex, 200, form.containsKey("cpu_api") ? "1" : "{\"result\":\"1\"}");
            }
        });
    }

    /** The newest package of each type that is newer than the client's version of that type. */
    static JSONObject updateCheck(HttpExchange ex, File root) throws Exception {
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = query(raw);
        List<String> resV = new ArrayList<String>();
        for (String pair : raw.split("&")) {
            if (pair.startsWith("res_v=")) {
                resV.add(pair.substring(6));
            }
        }
        File list = new File(root, "updates.json");
        JSONArray updates = list.exists() ? new JSONArray(new String(read(list), StandardCharsets.UTF_8)) : new JSONArray();
        Map<String, JSONObject> best = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject u = updates.getJSONObject(i);
            String type = u.getString("type");
            String have = "app".equals(type) ? q.get("app_v") : "lib".equals(type) ? q.get("lib_v")
                    : resV.size() >= Integer.parseInt(type.substring(3)) ? resV.get(Integer.parseInt(type.substring(3)) - 1) : "0";
            if (compare(u.getString("ver"), have) <= 0 || (u.has("from") && !u.getString("from").equals(have))) {
                continue;
            }
            if (!best.containsKey(type) || compare(u.getString("ver"), best.get(type).getString("ver")) > 0) {
                best.put(type, u);
            }
        }
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/pkg/";
        JSONArray cfg = new JSONArray();
        for (JSONObject u : best.values()) {
            File f = new File(root, u.getString("file"));
            JSONObject c = new JSONObject();
            c.put("type", u.getString("type"));
            c.put("ver", u.getString("ver"));
            c.put("must", u.optInt("must", 1));
            c.put("size", f.length());
            c.put("url", host + u.getString("file"));
            String md5 = md5(read(f));
            c.put("md5", md5);
            File target = new File(root, u.optString("target", u.getString("file")));
            c.put("targetMd5", target.equals(f) ? md5 : md5(read(target)));
            c.put("targetSize", target.length());
            cfg.put(c);
        }
        System.out.println("control: UpdateCheck " + raw + " -> " + cfg);
        JSONObject args = new JSONObject();
        args.put("device_mark", q.get("device_mark"));
        args.put("update_cfg", cfg);
        return new JSONObject().put("args", args);
    }

    /** Sends the file, from the offset of a "Range: bytes=N-" header with 206. */
    static void download(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        long len = f.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        }
        System.out.println("control: download " + f.getName() + " from byte " + from);
        ex.sendResponseHeaders(range != null ? 206 : 200, len - from);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        OutputStream out = ex.getResponseBody();
        try {
            in.seek(from);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Fields of a multipart/form-data body; a file part's value is its bytes as ISO-8859-1 text. */
    static Map<String, String> multipart(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(body(ex), StandardCharsets.ISO_8859_1);
        if (type == null || !type.contains("boundary=")) {
            return form;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String value = part.substring(head + 4, part.length() - 2);
            form.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
        return form;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    static Map<String, String> query(String q) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (q == null) {
            return m;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    static byte[] read(File f) throws IOException {
        return readAll(new FileInputStream(f));
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static String md5(byte[] b) {
        return digest("MD5", b);
    }

    static String digest(String algorithm, byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
