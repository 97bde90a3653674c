/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Entry of the engine: keeps one session per scheme, host and port, and submits streams on them.
 */
public class SpdyAgent {
    private static SpdyAgent instance;

    private final Map<String, SpdySession> sessions = new HashMap<String, SpdySession>();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "spdy-standin");
            t.setDaemon(true);
            return t;
        }
    });

    private SpdyAgent() {
    }

    public static synchronized SpdyAgent getInstance(Context context, SpdyVersion version, SpdySessionKind kind) {
        if (instance == null) {
            instance = new SpdyAgent();
        }
        return instance;
    }

    /**
     * Opens a stream for the request on the session to its host (made when missing) and returns
     * that session at once; the outcome arrives through the callbacks.
     */
    public SpdySession submitRequest(SpdyRequest request, SpdyDataProvider provider, Object sessionUserData, Object streamUserData,
                                     Spdycb streamCb, SessionCb sessionCb, SslCertcb sslCertcb, int connType) {
        if (request == null || request.getUrl() == null || streamCb == null) {
            throw new SpdyErrorException("bad request", -1102);
        }
        SpdySession session;
        String authority = request.getAuthority();
        synchronized (sessions) {
            session = sessions.get(authority);
            if (session == null || session.isClosed()) {
                URL base;
                try {
                    base = new URL(authority + "/");
                } catch (MalformedURLException e) {
                    throw new SpdyErrorException(e.toString(), -1102);
                }
                String domain = request.getDomain() == null ? request.getUrl().getHost() : request.getDomain();
                session = new SpdySession(this, authority, base, domain, sessionCb, sessionUserData);
                sessions.put(authority, session);
            }
        }
        session.openStream(request, provider, streamUserData, streamCb);
        return session;
    }

    /**
     * Makes a session of its own to the scheme, host and port of authority (e.g.
     * "http://127.0.0.1:8080") and connects it; the outcome arrives through sessionCb.
     */
    public SpdySession createSession(String authority, String domain, Object sessionUserData, SessionCb sessionCb) {
        URL base;
        try {
            base = new URL(authority + "/");
        } catch (MalformedURLException e) {
            throw new SpdyErrorException(e.toString(), -1102);
        }
        final SpdySession session = new SpdySession(this, authority, base, domain, sessionCb, sessionUserData);
        execute(new Runnable() {
            @Override
            public void run() {
                session.connect();
            }
        });
        return session;
    }

    void removeSession(SpdySession session) {
        synchronized (sessions) {
            if (sessions.get(session.getAuthority()) == session) {
                sessions.remove(session.getAuthority());
            }
        }
    }

    void execute(Runnable r) {
        executor.execute(r);
    }
}
