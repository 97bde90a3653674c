package anetwork.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.adapter.ParcelableNetworkListenerWrapper;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.HttpNetworkDelegate;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6: the request stack against a local server. */
@RunWith(RobolectricTestRunner.class)
public class NetStackTest {
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        context = RuntimeEnvironment.getApplication();
        server.pointProbesHere(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ParcelableRequest request(String path) throws Exception {
        return new ParcelableRequest(new RequestImpl(new URL(server.url(path))));
    }

    private static String body(Response r) throws Exception {
        return new String(r.getBytedata(), "UTF-8");
    }

    /** Job 1: HTTP sync, async with a listener, and as a Connection; redirects followed. */
    @Test
    public void httpSendsSyncAsyncAndAsConnection() throws Exception {
        HttpNetworkDelegate http = new HttpNetworkDelegate(context);
        NetworkResponse r = http.syncSend(request("/redirect"));
        assertEquals(200, r.getStatusCode());
        assertEquals("echo:GET:", body(r));
        assertEquals("[yes]", String.valueOf(r.getConnHeadFields().get("X-test")));

        final int[] code = {0};
        final int[] finish = {0};
        final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        final CountDownLatch done = new CountDownLatch(1);
        class All implements NetworkCallBack.FinishListener, NetworkCallBack.ProgressListener,
                NetworkCallBack.ResponseCodeListener {
            public void onFinished(DefaultFinishEvent event, Object ctx) {
                finish[0] = event.getHttpCode();
                done.countDown();
            }

            public void onDataReceived(int index, int total, byte[] data, Object ctx) {
                chunks.write(data, 0, data.length);
            }

            public boolean onResponseCode(int c, Map<String, List<String>> headers, Object ctx) {
                code[0] = c;
                return false;
            }
        }
        http.asyncSend(request("/echo"), new ParcelableNetworkListenerWrapper(new All(), null, null));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(200, code[0]);
        assertEquals(200, finish[0]);
        assertEquals("echo:GET:", chunks.toString("UTF-8"));

        Connection conn = http.getConnection(request("/missing"));
        assertEquals(404, conn.getStatusCode());
        assertEquals("missing", new String(conn.getBytedata(), "UTF-8"));
    }
}
