/*
 * Session over HttpURLConnection that keeps no connection between requests. connect only checks
 * that the strategy's ip and port accept a TCP connection, raising CONNECTED then AUTH_SUCC, or
 * CONNETFAIL. Without an ip it reports AUTH_SUCC at once. Each request opens a fresh connection
 * through open, which points the URL at the ip and port and puts the original host in the Host
 * header. sendRequest streams the body to the callback in chunks on the send executor, while
 * syncRequest blocks and returns the whole body. Failures before an answer use ERROR_IO.
 */
package anet.channel.session;

import android.content.Context;

import anet.channel.RequestCb;
import anet.channel.Session;
import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnectedEvent;
import anet.channel.entity.Event;
import anet.channel.util.ALog;
import anet.channel.util.HttpUtil;
import anet.channel.util.ThreadPoolExecutorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session over plain HTTP/1.1. With a strategy it sends to the strategy's ip and port and keeps
 * the URL's host in the Host header; without one it sends to the URL as given.
 */
public class HttpSession extends Session {
    /** failure before an answer came */
    public static final int ERROR_IO = -1;

    /**
     * The connect timeout is used both for the probe and for requests; the read timeout applies to
     * each read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    public HttpSession(Context context, ConnInfo connInfo) {
        super(context, connInfo, connInfo.getConnType());
    }

    /**
     * HTTP keeps no connection: connecting checks that the address takes a TCP connection.
     */
    @Override
    public void connect() {
        // No ip means there is nothing to probe. The session goes straight to AUTH_SUCC on the
        // caller's thread, with no CONNECTED event.
        if (mIp == null) {
            notifyStatus(Status.AUTH_SUCC, new ConnectedEvent(0));
            return;
        }
        // CONNECTING raises no event; only the probe's result does.
        mStatus = Status.CONNECTING;
        ThreadPoolExecutorFactory.getSendScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(mIp, mPort), CONNECT_TIMEOUT);
                    ConnectedEvent event = new ConnectedEvent(System.currentTimeMillis() - start);
                    // Both events carry the same ConnectedEvent with the probe time. CONNECTED
                    // must come first, because SessionCenter stops listening at AUTH_SUCC.
                    notifyStatus(Status.CONNECTED, event);
                    notifyStatus(Status.AUTH_SUCC, event);
                } catch (IOException e) {
                    notifyStatus(Status.CONNETFAIL, new Event(ERROR_IO, e.toString()));
                } finally {
                    try {
                        // The probe socket is always closed; the session keeps nothing open
                        // between requests.
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        // A second close raises no second DISCONNECTED, which would otherwise reach
        // SessionCenter's pool-removal callback again.
        if (mStatus != Status.DISCONNECTED) {
            notifyStatus(Status.DISCONNECTED, null);
        }
    }

    @Override
    protected void sendRequest(final URL url, final Method method, final Map<String, String> headers,
                               final byte[] body, final RequestCb cb) {
        ThreadPoolExecutorFactory.getSendScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(url, method, headers, body);
                    int code = conn.getResponseCode();
                    // The code and headers are reported before the body. An exception after this
                    // point still goes to onException, so a callback may receive both.
                    cb.onResponseCode(code, headerFields(conn));
                    // Error statuses are read from the error stream, which can be null when there
                    // is no body; the loop then reads nothing.
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    byte[] buf = new byte[8192];
                    // One chunk is held back so that the last one can carry fin true. For example,
                    // reads of 8192 and then 1808 bytes give onDataReceive(8192, false) and then
                    // (1808, true).
                    byte[] pending = null;
                    int n;
                    while (in != null && (n = in.read(buf)) != -1) {
                        if (pending != null) {
                            cb.onDataReceive(pending, pending.length, false);
                        }
                        pending = new byte[n];
                        System.arraycopy(buf, 0, pending, 0, n);
                    }
                    // An empty body still ends with one zero-length fin call, which statistCb
                    // needs in order to commit its record.
                    if (pending == null) {
                        pending = new byte[0];
                    }
                    cb.onDataReceive(pending, pending.length, true);
                } catch (Exception e) {
                    ALog.e("http request failed", mSeq, "url", url, "error", e.toString());
                    cb.onException(ERROR_IO, e.toString());
                } finally {
                    if (conn != null) {
                        // Each request's connection is released here, whether it succeeded or
                        // failed.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * One blocking exchange; null when it failed before an answer came.
     */
    public HttpUtil.HttpResult syncRequest(URL url, Method method, Map<String, String> headers, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, method, headers, body);
            HttpUtil.HttpResult result = new HttpUtil.HttpResult();
            result.httpCode = conn.getResponseCode();
            result.header = headerFields(conn);
            InputStream in = result.httpCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A missing error stream gives an empty body rather than null.
            result.out = in != null ? HttpUtil.readAll(in) : new byte[0];
            return result;
        } catch (Exception e) {
            ALog.e("http sync request failed", mSeq, "url", url, "error", e.toString());
            // Null only when the exchange throws; HTTP error codes still return a result with
            // their code.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(URL url, Method method, Map<String, String> headers, byte[] body)
            throws IOException {
        URL target = url;
        if (mIp != null) {
            // getFile keeps the path and query: /a?b=1 stays as it is while the host and port
            // become mIp and mPort.
            target = new URL(url.getProtocol(), mIp, mPort, url.getFile());
        }
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Redirects are not followed, so a 3xx answer reaches the callback, and statistCb counts
        // it as a success.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method == Method.POST ? "POST" : "GET");
        if (mIp != null) {
            // The port is added only when the URL names one; a URL on port 8080 gives "host:8080".
            conn.setRequestProperty("Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        // A body is sent only with POST; a GET's body is ignored. Headers are set before this
        // point because writing the body starts the request.
        if (method == Method.POST && body != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
        }
        return conn;
    }

    private static Map<String, List<String>> headerFields(HttpURLConnection conn) {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // The status line is listed under a null key and is dropped here.
            if (e.getKey() != null) {
                headers.put(e.getKey(), e.getValue());
            }
        }
        return headers;
    }
}
