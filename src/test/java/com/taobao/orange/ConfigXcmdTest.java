/*
 * Checks that ConfigXcmdListener fetches the configuration index only when a command carries both
 * a CDN host and an MD5, and that ConfigCenter keeps the fetched index only if its MD5 matches. A
 * local server counts the requests to /idx-2. The CDN scheme property is set to http so the fetch
 * goes to that server over plain HTTP. Each event is handled on the orange scheduled executor, so
 * drain waits for queued work before each group of assertions.
 */
package com.taobao.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taobao.orange.xcmd.ConfigXcmdListener;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mtopsdk.mtop.xcommand.NewXcmdEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: an xcmd makes ConfigCenter fetch the index from the CDN and take it only when its md5 matches. */
@RunWith(RobolectricTestRunner.class)
public class ConfigXcmdTest {

    @Test
    public void xcmdFetchesIndexAndChecksMd5() throws Exception {
        // Response body for /idx-2; its MD5 is computed below to build the matching command.
        final byte[] index = "{\"appIndexVersion\":\"2\"}".getBytes("UTF-8");
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/idx-2", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                requests.incrementAndGet();
                ex.sendResponseHeaders(200, index.length);
                ex.getResponseBody().write(index);
                ex.close();
            }
        });
        server.start();
        // Cleared in finally so later tests use the default scheme.
        System.setProperty(ConfigCenter.CDN_SCHEME_SETTING, "http");
        try {
            // The CDN host is given as host and port with no scheme, which comes from the property
            // set above.
            String cdn = "cdn=127.0.0.1:" + server.getAddress().getPort();
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(index)) {
                // Lowercase two-digit hex per byte; b & 0xff stops sign extension, so byte -1
                // gives "ff" instead of a longer negative value.
                md5.append(String.format("%02x", b & 0xff));
            }
            ConfigXcmdListener listener = new ConfigXcmdListener();

            // A wrong md5 ("0123") still leads to one fetch, but the index is not kept and stays
            // null.
            listener.onEvent(new NewXcmdEvent(cdn + "&md5=0123&resourceId=idx-2"));
            drain();
            assertEquals(1, requests.get());
            assertNull(ConfigCenter.getInstance().getIndex());

            listener.onEvent(new NewXcmdEvent("md5=" + md5 + "&resourceId=idx-2")); // no cdn: nothing fetched
            listener.onEvent(new NewXcmdEvent(cdn + "&resourceId=idx-2")); // no md5: nothing fetched
            drain();
            assertEquals(1, requests.get());

            // With the correct MD5 the index is fetched a second time and stored as the response
            // text.
            listener.onEvent(new NewXcmdEvent(cdn + "&md5=" + md5 + "&resourceId=idx-2"));
            drain();
            assertEquals(2, requests.get());
            assertEquals(new String(index, "UTF-8"), ConfigCenter.getInstance().getIndex());
        } finally {
            System.clearProperty(ConfigCenter.CDN_SCHEME_SETTING);
            server.stop(0);
        }
    }

    /**
     * Waits up to 20 seconds for an empty task on the same executor, so work queued before it has
     * run if the executor takes tasks in the order they were submitted.
     */
    private static void drain() throws Exception {
        OThreadPoolExecutorFactory.getScheduledExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(20, TimeUnit.SECONDS);
    }
}
