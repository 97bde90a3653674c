/*
 * Provides a throwaway HTTP server on loopback for tests, built on the JDK HttpServer with a
 * thread pool. route registers a handler that logs each request's path and raw query with a
 * timestamp, reads the whole body and hands it to a Route, which answers through send. Tests then
 * read requests, times or count to see what reached the server, and close stops it. Static helpers
 * give a released port, poll a condition, and collect a request's callbacks in Cb.
 */
package anet.channel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 and a free port for one test; records each request's path and query. */
public class LocalServer implements AutoCloseable {
    /**
     * Receives the request body already read to the end, so an implementation only has to answer.
     */
    public interface Route {
        void handle(HttpExchange ex, byte[] body) throws IOException;
    }

    public final HttpServer server;
    /**
     * Copy-on-write lists are used because handlers append on pool threads while the test thread
     * iterates them.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final List<Long> times = new CopyOnWriteArrayList<Long>();

    public LocalServer() throws IOException {
        // Port 0 lets the OS choose a free port; 16 is the accept backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        // A cached pool lets a slow handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public LocalServer route(String path, final Route route) {
        // HttpServer matches contexts by path prefix, so this route also receives deeper paths
        // under the same prefix.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String q = ex.getRequestURI().getRawQuery();
                // The request is recorded before its body is read, so it still counts if its Route
                // throws.
                requests.add(ex.getRequestURI().getPath() + (q == null ? "" : "?" + q));
                times.add(System.currentTimeMillis());
                InputStream in = ex.getRequestBody();
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                route.handle(ex, out.toByteArray());
                // Closing the exchange after the Route returns completes the response and releases
                // the connection.
                ex.close();
            }
        });
        return this;
    }

    public static void send(HttpExchange ex, int code, byte[] body, String... headers) throws IOException {
        // Headers come as name/value pairs. With an odd count the last name has no value, and the
        // i + 1 < length test skips it.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked. For
        // example, send(ex, 503, null) sends headers only.
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
    }

    /**
     * Counts recorded entries by prefix. For example, "/amdc/mobileDispatch?domain=center.test"
     * matches that path with that query and anything that follows it.
     */
    public int count(String prefix) {
        int c = 0;
        for (String r : requests) {
            if (r.startsWith(prefix)) {
                c++;
            }
        }
        return c;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for running exchanges.
        server.stop(0);
    }

    /** A port nothing listens on. */
    public static int closedPort() throws IOException {
        // Binding port 0 and closing the socket at once returns a port the OS just handed out and
        // that is no longer bound.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Waits up to 10 s for the condition. */
    public static boolean await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check runs after the deadline, so a condition that becomes true during the
        // final sleep still passes.
        return cond.call();
    }

    /** A request callback that keeps what it is told. */
    public static class Cb implements RequestCb {
        public volatile int code;
        public volatile Map<String, List<String>> headers;
        public final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        public volatile int errorCode;
        public volatile String errorDetail;
        public final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onResponseCode(int code, Map<String, List<String>> headers) {
            this.code = code;
            this.headers = headers;
        }

        @Override
        public synchronized void onDataReceive(byte[] d, long length, boolean fin) {
            data.write(d, 0, (int) length);
            if (fin) {
                done.countDown();
            }
        }

        @Override
        public void onException(int errorCode, String detail) {
            this.errorCode = errorCode;
            this.errorDetail = detail;
            done.countDown();
        }

        public boolean await() throws InterruptedException {
            return done.await(10, TimeUnit.SECONDS);
        }
    }
}
