// Stand-in for the push SDK's servers: the Swan log server (/report/...), the push server (/agoo/sendMessage) and the
// device-id server (/base/ngdid/generate). Reports and sent messages are kept in memory (and printed); a message is
// accepted only with a good sign (callers' sign keys in <data>/push/callers.properties); an ngdid is computed from the
// device facts of the request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class PushRoutes {
    /** One request that reached the stand-in: path, Host header and JSON body. */
    public static class Received {
        public final String path;
        public final String host;
        public final JSONObject body;

        Received(String path, String host, JSONObject body) {
            this.path = path;
            this.host = host;
            this.body = body;
        }
    }

    static final Set<String> reportPaths = new HashSet<String>(Arrays.asList("/report/device/register",
            "/report/device/disregister", "/report/device/tag", "/report/device/availableTime", "/report/msg/msgOp",
            "/report/msg/msgArrive", "/report/user/setAlias", "/report/user/removeAlias"));
    private static final List<Received> received = new ArrayList<Received>();
    private static final AtomicLong messageIds = new AtomicLong(1000);

    public static void register(HttpServer server, final File data) {
        server.createContext("/report/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                report(ex);
            }
        });
        server.createContext("/agoo/sendMessage", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                sendMessage(ex, data);
            }
        });
        server.createContext("/base/ngdid/generate", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                generate(ex);
            }
        });
    }

    /** Waits up to timeoutMs for a request on path whose body holds match (a "key=value" in client or data). */
    public static Received await(String path, String match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received r : received) {
                    if (r.path.equals(path) && (match == null || matches(r.body, match))) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    private static boolean matches(JSONObject body, String match) {
        String key = match.substring(0, match.indexOf('='));
        String value = match.substring(match.indexOf('=') + 1);
        for (String part : new String[]{"client", "data"}) {
            JSONObject o = body.optJSONObject(part);
            if (o != null && o.has(key) && value.equals(o.optString(key))) {
                return true;
            }
        }
        return false;
    }

    private static void keep(HttpExchange ex, JSONObject body) {
        Received r = new Received(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Host"), body);
        System.out.println("push stand-in: " + r.host + r.path + " " + body);
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
    }

    // Swan log server: a report is {id, client{appKey, dt, ...}, data{...}} on one of the report paths.
    static void report(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject body = readJson(ex);
        if (!reportPaths.contains(path)) {
            answer(ex, 404, 404, "no such report", null);
        } else if (body == null || body.optJSONObject("client") == null || body.optJSONObject("data") == null) {
            answer(ex, 400, 400, "a report needs client and data", null);
        } else {
            keep(ex, body);
            answer(ex, 200, 200, "ok", obj("id", body.optString("id")));
        }
    }

    // Push server: {id, data{appKey, alias, tbDeviceToken, payload, ...}, client{caller}, sign}.
    static void sendMessage(HttpExchange ex, File data) throws IOException {
        JSONObject body = readJson(ex);
        JSONObject msg = body == null ? null : body.optJSONObject("data");
        JSONObject client = body == null ? null : body.optJSONObject("client");
        if (msg == null || client == null) {
            answer(ex, 400, 400, "a message needs data and client", null);
            return;
        }
        Properties callers = new Properties();
        File callersFile = new File(data, "push/callers.properties");
        if (callersFile.isFile()) {
            InputStream in = new FileInputStream(callersFile);
            try {
                callers.load(in);
            } finally {
                in.close();
            }
        }
        String caller = client.optString("caller");
        String key = callers.getProperty(caller);
        if (key == null || !sign(caller, key, msg).equals(body.optString("sign"))) {
            answer(ex, 403, 403, "bad sign", null);
            return;
        }
        if (msg.optString("alias").isEmpty() && msg.optString("tbDeviceToken").isEmpty()) {
            answer(ex, 400, 400, "no alias and no device token", null);
            return;
        }
        if (!msg.optString("payload").startsWith("{")) {
            answer(ex, 400, 400, "payload is not a JSON object", null);
            return;
        }
        keep(ex, body);
        answer(ex, 200, 200, "ok", obj("msgId", messageIds.incrementAndGet()));
    }

    // Device-id server: the ngdid is a digest of the device facts (without the app fields), so one device keeps one id.
    static void generate(HttpExchange ex) throws IOException {
        JSONObject body = readJson(ex);
        JSONObject facts = body == null ? null : body.optJSONObject("data");
        if (facts == null || facts.length() == 0) {
            answer(ex, 400, 400, "no device facts", null);
            return;
        }
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Iterator<String> it = facts.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("appName") && !k.equals("appVersion")) {
                sorted.put(k, facts.optString(k));
            }
        }
        keep(ex, body);
        String ngdid = "NG" + digest("SHA-1", sorted.toString()).substring(0, 30);
        answer(ex, 200, 200, "ok", obj("ngdid", ngdid));
    }

    static String sign(String caller, String key, JSONObject data) {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            sorted.put(k, data.optString(k));
        }
        StringBuilder sb = new StringBuilder(caller);
        String sep = "";
        for (String k : sorted.keySet()) {
            sb.append(sep).append(k).append('=').append(sorted.get(k));
            sep = "&";
        }
        return digest("MD5", sb.append(key).toString());
    }

    private static String digest(String algorithm, String text) {
        return ControlRoutes.digest(algorithm, text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject obj(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException {
        try {
            return new JSONObject(new String(ControlRoutes.body(ex), "UTF-8"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static void answer(HttpExchange ex, int status, int code, String message, JSONObject data) throws IOException {
        JSONObject json = obj("code", code);
        try {
            json.put("message", message).putOpt("data", data);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ControlRoutes.send(ex, status, json.toString());
    }
}
