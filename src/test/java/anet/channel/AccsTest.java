package anet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.accs.AccsDelegate;
import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.adapter.ParcelableNetworkListenerWrapper;
import anetwork.channel.entity.RequestImpl;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** Job 1: AccsDelegate sends through SessionCenter's session for the host and returns the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class AccsTest {
    private Context context;
    private LocalServer server;
    private AccsDelegate accs;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        final String probe = "http://127.0.0.1:" + server.port() + "/data";
        // Both speed-monitor URLs aim at the local /data route, so requests to those URLs stay on
        // this server.
        context.getSharedPreferences("MtopConfigStore", 0).edit()
                .putString("SPEED_MODEL_STORE.Monitor_Speed_CDN_Server_Url", probe)
                .putString("SPEED_MODEL_STORE.Monitor_Speed_Mtop_Server_Url", probe).commit();
        server.route("/accs/auth", new LocalServer.Route() {
            public void handle(HttpExchange ex, byte[] body) throws IOException {
                // Only the app key slowKey makes auth take three seconds. That is longer than the
                // 500 ms connect timeout used for slow.test.
                if (ex.getRequestURI().getQuery().contains("appkey=slowKey")) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }
                }
                LocalServer.send(ex, 200, null);
            }
        }).route("/data", new LocalServer.Route() {
            public void handle(HttpExchange ex, byte[] body) throws IOException {
                LocalServer.send(ex, 200, "hello accs".getBytes());
            }
        }).route("/gz", new LocalServer.Route() {
            public void handle(HttpExchange ex, byte[] body) throws IOException {
                // Compresses the body and marks it with Content-Encoding gzip, so the test can
                // check that the delegate returns the unpacked text.
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                GZIPOutputStream out = new GZIPOutputStream(gz);
                out.write("unpacked body".getBytes());
                out.close();
                LocalServer.send(ex, 200, gz.toByteArray(), "Content-Encoding", "gzip");
            }
        }).route("/slow", new LocalServer.Route() {
            public void handle(HttpExchange ex, byte[] body) throws IOException {
                // Two seconds leaves the answer still pending when the test cancels the request
                // after 300 ms.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                LocalServer.send(ex, 200, "late".getBytes());
            }
        });
        SessionCenter.init(context, "testKey");
        // Runs after SessionCenter.init and adds the strategy that routes accs.test to the local
        // server over accs_0rtt.
        FlowControlTest.strategy("accs.test", server.port(), "accs_0rtt");
        accs = new AccsDelegate(context);
    }

    /**
     * Wraps a RequestImpl for the URL and connect timeout in the parcelable form the delegate
     * takes.
     */
    private static ParcelableRequest request(String url, int connectTimeout) throws Exception {
        RequestImpl r = new RequestImpl(new URL(url));
        r.setConnectTimeout(connectTimeout);
        return new ParcelableRequest(r);
    }

    /**
     * Records the response code, the streamed body and the finish code. The latch opens only in
     * onFinished, so awaiting it means the call has ended.
     */
    static class Listener implements NetworkCallBack.FinishListener, NetworkCallBack.ProgressListener,
            NetworkCallBack.ResponseCodeListener {
        final CountDownLatch done = new CountDownLatch(1);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        volatile int code;
        volatile int finish;

        public void onFinished(DefaultFinishEvent event, Object ctx) {
            finish = event.getHttpCode();
            done.countDown();
        }

        public void onDataReceived(int index, int total, byte[] d, Object ctx) {
            // Appends each chunk in arrival order, so the whole body can be compared at the end.
            data.write(d, 0, d.length);
        }

        public boolean onResponseCode(int c, Map<String, List<String>> headers, Object ctx) {
            code = c;
            return false;
        }
    }

    @Test
    public void sendsSyncAsyncAndAsConnection() throws Exception {
        NetworkResponse r = accs.syncSend(request("http://accs.test/data", 5000));
        assertEquals(200, r.getStatusCode());
        assertEquals("hello accs", new String(r.getBytedata(), "UTF-8"));

        // The bytes on the wire are compressed, so getting the plain text back shows the delegate
        // decompressed them.
        NetworkResponse gz = accs.syncSend(request("http://accs.test/gz", 5000));
        assertEquals("unpacked body", new String(gz.getBytedata(), "UTF-8"));

        Listener l = new Listener();
        accs.asyncSend(request("http://accs.test/data", 5000), new ParcelableNetworkListenerWrapper(l, null, null));
        assertTrue(l.done.await(10, TimeUnit.SECONDS));
        assertEquals(200, l.code);
        assertEquals(200, l.finish);
        assertEquals("hello accs", l.data.toString("UTF-8"));

        // The third way of sending: the status and body are read straight from the returned
        // connection.
        Connection conn = accs.getConnection(request("http://accs.test/data", 5000));
        assertEquals(200, conn.getStatusCode());
        assertEquals("hello accs", new String(conn.getBytedata(), "UTF-8"));
        server.close();
    }

    @Test
    public void errorsGiveTheirCodes() throws Exception {
        // A host with no strategy entry gives status -20.
        assertEquals(-20, accs.syncSend(request("http://nostrategy.test/data", 5000)).getStatusCode());

        FlowControlTest.strategy("accs2.test", server.port(), "accs_0rtt");
        Listener cancelled = new Listener();
        ParcelableFuture f = accs.asyncSend(request("http://accs2.test/slow", 5000),
                new ParcelableNetworkListenerWrapper(cancelled, null, null));
        // The request is in flight on the two-second /slow route when it is cancelled, and the
        // listener then finishes with -5.
        Thread.sleep(300);
        f.cancel(true);
        assertTrue(cancelled.done.await(10, TimeUnit.SECONDS));
        assertEquals(-5, cancelled.finish);
        Listener cancelledBeforeRetry = new Listener();
        // Cancelled at once on a host without a strategy. Two seconds later the finish code is -5
        // rather than -20, so the cancellation is what gets reported.
        accs.asyncSend(request("http://nostrategy.test/data", 5000),
                new ParcelableNetworkListenerWrapper(cancelledBeforeRetry, null, null)).cancel(true);
        Thread.sleep(2000);
        assertEquals(-5, cancelledBeforeRetry.finish);

        // With slowKey, auth takes three seconds, so the 500 ms timeout for slow.test ends in -22.
        SessionCenter.init(context, "slowKey");
        FlowControlTest.strategy("slow.test", server.port(), "accs_0rtt");
        assertEquals(-22, accs.syncSend(request("http://slow.test/data", 500)).getStatusCode());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the delegate reports -2 even for a host that has a
        // strategy.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-2, accs.syncSend(request("http://accs2.test/data", 5000)).getStatusCode());
        server.close();
    }
}
