/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A session to one host and port. Each stream is one HTTP/1.1 exchange on a worker thread;
 * a connection that cannot be made fails the whole session through SessionCb.
 */
public class SpdySession {
    /** the connection could not be made */
    public static final int SESSION_CONNECT_FAILED = -1004;
    /** the connection attempt timed out */
    public static final int SESSION_CONNECT_TIMEOUT = -3500;
    /** a stream was reset by the caller */
    public static final int STREAM_RESET = -2005;
    /** reading a stream timed out */
    public static final int STREAM_READ_TIMEOUT = -2004;
    /** reading or writing a stream failed */
    public static final int STREAM_IO_ERROR = -2001;
    /** the session is already closed */
    public static final int SESSION_CLOSED = -1104;

    private static final AtomicLong streamIds = new AtomicLong(0);
    private static final AtomicLong pingIds = new AtomicLong(0);

    private final SpdyAgent agent;
    private final String authority;
    private final URL baseUrl;
    private final String domain;
    private final SessionCb sessionCb;
    private final Object sessionUserData;
    private final Map<Long, Stream> streams = new ConcurrentHashMap<Long, Stream>();
    private volatile boolean connected = false;
    private volatile boolean closed = false;

    SpdySession(SpdyAgent agent, String authority, URL baseUrl, String domain, SessionCb sessionCb, Object sessionUserData) {
        this.agent = agent;
        this.authority = authority;
        this.baseUrl = baseUrl;
        this.domain = domain;
        this.sessionCb = sessionCb;
        this.sessionUserData = sessionUserData;
    }

    public String getDomain() {
        return domain;
    }

    String getAuthority() {
        return authority;
    }

    boolean isClosed() {
        return closed;
    }

    public SpdyStreamContext[] getAllStreamCb() {
        List<SpdyStreamContext> list = new ArrayList<SpdyStreamContext>();
        for (Stream s : streams.values()) {
            list.add(s.context);
        }
        return list.toArray(new SpdyStreamContext[list.size()]);
    }

    /** Ends a stream: the close callback reports the given code. */
    public void streamReset(long streamId, int code) {
        Stream s = streams.get(streamId);
        if (s == null) {
            throw new SpdyErrorException("no such stream " + streamId, STREAM_RESET);
        }
        s.close(code, s.data);
        s.disconnect();
    }

    /** Checks that the peer still answers; the answer comes through SessionCb.spdyPingRecvCallback. */
    public int submitPing() {
        if (closed) {
            throw new SpdyErrorException("session closed", SESSION_CLOSED);
        }
        final long id = pingIds.incrementAndGet();
        agent.execute(new Runnable() {
            @Override
            public void run() {
                // The ping here only opens a fresh TCP connection to the host and closes it again,
                // sending no bytes and expecting no answer. SPDY instead sends a PING frame on the
                // session's own connection, and the peer echoes its id back. Here the callback
                // receives the local counter's value, and a failed connect fails the whole
                // session.
                Socket socket = new Socket();
                try {
                    int port = baseUrl.getPort() < 0 ? baseUrl.getDefaultPort() : baseUrl.getPort();
                    socket.connect(new InetSocketAddress(baseUrl.getHost(), port), 10000);
                    if (sessionCb != null && !closed) {
                        sessionCb.spdyPingRecvCallback(SpdySession.this, id, sessionUserData);
                    }
                } catch (IOException e) {
                    fail(SESSION_CONNECT_FAILED);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
        return 0;
    }

    /** Opens a stream for the request on this session; returns its id. */
    public long submitRequest(SpdyRequest request, SpdyDataProvider provider, Object streamUserData, Spdycb streamCb) {
        if (closed) {
            throw new SpdyErrorException("session closed", SESSION_CLOSED);
        }
        return openStream(request, provider, streamUserData, streamCb);
    }

    /**
     * Sends a custom control frame: its bytes go as one POST to /customframe with its id and type
     * in headers. A non-empty answer is the peer's frame back and reaches
     * SessionCb.spdyCustomControlFrameRecvCallback; a failure reaches spdyCustomControlFrameFailCallback.
     */
    public void sendCustomControlFrame(final int id, final int type, final int flags, final int length, final byte[] data) {
        if (closed) {
            throw new SpdyErrorException("session closed", SESSION_CLOSED);
        }
        agent.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(baseUrl, "customframe").openConnection(Proxy.NO_PROXY);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("x-frame-id", String.valueOf(id));
                    c.setRequestProperty("x-frame-type", String.valueOf(type));
                    c.setDoOutput(true);
                    OutputStream os = c.getOutputStream();
                    os.write(data == null ? new byte[0] : data, 0, data == null ? 0 : length);
                    os.close();
                    if (c.getResponseCode() != 200) {
                        throw new IOException("frame refused " + c.getResponseCode());
                    }
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    byte[] answer = out.toByteArray();
                    if (answer.length > 0 && sessionCb != null && !closed) {
                        sessionCb.spdyCustomControlFrameRecvCallback(SpdySession.this, sessionUserData, 0, type, 0, answer.length, answer);
                    }
                } catch (IOException e) {
                    if (sessionCb != null) {
                        sessionCb.spdyCustomControlFrameFailCallback(SpdySession.this, sessionUserData, id, STREAM_IO_ERROR);
                    }
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        });
    }

    /** Closes the session; SessionCb hears of it once. */
    public void closeSession() {
        if (closed) {
            return;
        }
        cleanUp();
        if (sessionCb != null) {
            sessionCb.spdySessionCloseCallback(this, sessionUserData, null, 0);
        }
    }

    void connect() {
        // This socket only checks that the host can be reached and is closed in the finally block.
        // A SPDY session instead keeps the connection it opens and carries its streams on it; here
        // no stream uses this socket.
        Socket socket = new Socket();
        long t0 = System.currentTimeMillis();
        try {
            int port = baseUrl.getPort() < 0 ? baseUrl.getDefaultPort() : baseUrl.getPort();
            socket.connect(new InetSocketAddress(baseUrl.getHost(), port), 10000);
            connected = true;
            SuperviseConnectInfo info = new SuperviseConnectInfo();
            info.connectTime = (int) (System.currentTimeMillis() - t0);
            if (sessionCb != null && !closed) {
                sessionCb.spdySessionConnectCB(this, info);
            }
        } catch (IOException e) {
            fail(e instanceof SocketTimeoutException ? SESSION_CONNECT_TIMEOUT : SESSION_CONNECT_FAILED);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Closes the session and drops its streams without further callbacks. */
    public void cleanUp() {
        closed = true;
        agent.removeSession(this);
        for (Stream s : streams.values()) {
            s.closed.set(true);
            s.disconnect();
        }
        streams.clear();
    }

    void fail(int error) {
        if (closed) {
            return;
        }
        if (sessionCb != null) {
            sessionCb.spdySessionFailedError(this, error, sessionUserData);
        } else {
            for (Stream s : streams.values()) {
                s.close(error, s.data);
            }
        }
        cleanUp();
    }

    long openStream(final SpdyRequest request, final SpdyDataProvider provider, Object streamUserData, Spdycb cb) {
        long id = streamIds.incrementAndGet();
        final Stream s = new Stream(new SpdyStreamContext(id, cb, streamUserData));
        streams.put(id, s);
        agent.execute(new Runnable() {
            @Override
            public void run() {
                s.run(request, provider == null ? null : provider.data);
            }
        });
        return id;
    }

    private class Stream {
        final SpdyStreamContext context;
        final AtomicBoolean closed = new AtomicBoolean(false);
        final SuperviseData data = new SuperviseData();
        volatile HttpURLConnection conn;

        Stream(SpdyStreamContext context) {
            this.context = context;
        }

        void disconnect() {
            HttpURLConnection c = conn;
            if (c != null) {
                c.disconnect();
            }
        }

        void close(int code, SuperviseData sd) {
            if (closed.compareAndSet(false, true)) {
                streams.remove(context.streamId);
                if (context.callBack != null) {
                    context.callBack.spdyStreamCloseCallback(SpdySession.this, context.streamId, code, context.streamUserData, sd);
                }
            }
        }

        void run(SpdyRequest request, byte[] body) {
            data.requestStart = System.currentTimeMillis();
            HttpURLConnection c;
            try {
                c = (HttpURLConnection) request.getUrl().openConnection(Proxy.NO_PROXY);
                conn = c;
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(request.getConnectTimeout());
                c.setReadTimeout(request.getReadTimeout());
                c.setRequestMethod(request.getMethod());
                for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
                boolean hasBody = body != null && body.length > 0 && "POST".equals(request.getMethod());
                if (hasBody) {
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(body.length);
                }
                long t0 = System.currentTimeMillis();
                try {
                    c.connect();
                } catch (IOException e) {
                    if (!closed.get()) {
                        fail(e instanceof SocketTimeoutException ? SESSION_CONNECT_TIMEOUT : SESSION_CONNECT_FAILED);
                    }
                    return;
                }
                if (!connected) {
                    connected = true;
                    SuperviseConnectInfo info = new SuperviseConnectInfo();
                    info.connectTime = (int) (System.currentTimeMillis() - t0);
                    if (sessionCb != null) {
                        sessionCb.spdySessionConnectCB(SpdySession.this, info);
                    }
                }
                data.sendStart = System.currentTimeMillis();
                if (hasBody) {
                    OutputStream os = c.getOutputStream();
                    os.write(body);
                    os.close();
                    data.bodySize = body.length;
                }
                data.sendEnd = System.currentTimeMillis();
                int code = c.getResponseCode();
                data.responseStart = System.currentTimeMillis();
                Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
                List<String> status = new ArrayList<String>();
                status.add(code + (c.getResponseMessage() == null ? "" : " " + c.getResponseMessage()));
                headers.put(":status", status);
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() != null) {
                        headers.put(h.getKey().toLowerCase(), h.getValue());
                    }
                }
                if (closed.get()) {
                    return;
                }
                context.callBack.spdyOnStreamResponse(SpdySession.this, context.streamId, headers, context.streamUserData);
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (closed.get()) {
                            return;
                        }
                        data.recvBodySize += n;
                        byte[] chunk = new byte[n];
                        System.arraycopy(buf, 0, chunk, 0, n);
                        context.callBack.spdyDataChunkRecvCB(SpdySession.this, false, context.streamId, chunk, n, context.streamUserData);
                    }
                    in.close();
                }
                if (closed.get()) {
                    return;
                }
                context.callBack.spdyDataChunkRecvCB(SpdySession.this, true, context.streamId, new byte[0], 0, context.streamUserData);
                data.responseEnd = System.currentTimeMillis();
                close(0, data);
            } catch (SocketTimeoutException e) {
                close(STREAM_READ_TIMEOUT, data);
            } catch (IOException e) {
                close(STREAM_IO_ERROR, data);
            }
        }
    }
}
