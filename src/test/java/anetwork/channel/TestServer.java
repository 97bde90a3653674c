package anetwork.channel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.monitor.Monitor;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/** Local HTTP server on 127.0.0.1 and a free port for the network SDK tests. */
public class TestServer implements HttpHandler {
    public final HttpServer server;
    /**
     * Hit counts per path for the server's whole life. /flaky compares this count with
     * flakyFailures, so only the first flakyFailures hits fail.
     */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Holds only Content-Encoding of the last request, stored as an empty string when absent
     * because ConcurrentHashMap rejects null values.
     */
    public final Map<String, String> lastHeader = new ConcurrentHashMap<String, String>();
    /**
     * Volatile, because tests set it on their own thread while handler threads read it.
     */
    public volatile int flakyFailures = 0;

    public TestServer() throws IOException {
        // Port 0 lets the OS pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        // A cached pool lets a request sleeping in /slow run beside others instead of blocking
        // them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns 0 for a path that was never requested instead of reading a missing counter.
     */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Starts the SDK with the speed meter's probes pointed at this server: through the stored
     * settings when this start makes the meter, through setMonitorConfig when it exists already.
     */
    public void startSdk(Context context) {
        // Writes the probe URLs before init so a speed meter created during init reads them.
        // commit writes synchronously, so the values are in place when init runs.
        context.getSharedPreferences("MtopConfigStore", 0).edit()
                .putString("SPEED_MODEL_STORE.Monitor_Speed_CDN_Server_Url", url("/echo"))
                .putString("SPEED_MODEL_STORE.Monitor_Speed_Mtop_Server_Url", url("/echo")).commit();
        NetworkSdkSetting.init(context);
        Map<String, String> config = new java.util.HashMap<String, String>();
        config.put("Monitor_Speed_CDN_Server_Url", url("/echo"));
        config.put("Monitor_Speed_Mtop_Server_Url", url("/echo"));
        Monitor.setMonitorConfig(config);
    }

    /** Sets the device's network to connected Wi-Fi or none and broadcasts the change. */
    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) NetworkSdkSetting.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; otherwise a connected Wi-Fi network is set.
        Shadows.shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        NetworkSdkSetting.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to its receivers before setNetwork
        // returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // putIfAbsent followed by get keeps one counter per path even when handler threads race on
        // a new path.
        hits.putIfAbsent(path, new AtomicInteger());
        int n = hits.get(path).incrementAndGet();
        // The body is read in full before any answer, including on /flaky, which closes
        // afterwards.
        byte[] body = readAll(ex.getRequestBody());
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        lastHeader.put("Content-Encoding", enc == null ? "" : enc);
        if ("gzip".equals(enc)) {
            // Only gzip is unpacked; a body with any other encoding is echoed as received.
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        int code = 200;
        String answer;
        if (path.equals("/redirect")) {
            ex.getResponseHeaders().add("Location", "/echo");
            code = 302;
            answer = "";
        } else if (path.equals("/slow")) {
            // Sleeps 1500 ms, longer than the 300 ms timeouts the tests set.
            sleep(1500);
            answer = "slow";
        } else if (path.equals("/probe")) {
            sleep(20);
            answer = "probe";
        } else if (path.equals("/flaky") && n <= flakyFailures) {
            ex.close();
            return;
        } else if (path.equals("/missing")) {
            code = 404;
            answer = "missing";
        } else {
            answer = "echo:" + ex.getRequestMethod() + ":" + new String(body, "UTF-8");
        }
        // Every response that is sent carries X-Test: yes, including the 302 and the 404.
        ex.getResponseHeaders().add("X-Test", "yes");
        byte[] out = answer.getBytes("UTF-8");
        // A length of -1 tells the JDK server there is no body, as for the empty 302; any other
        // answer sends its exact length.
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads 4096-byte blocks until the stream ends.
        for (int r; (r = in.read(buf)) != -1; ) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the handler thread still sees the interrupt after
            // the sleep is cut short.
            Thread.currentThread().interrupt();
        }
    }
}
