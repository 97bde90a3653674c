/*
 * Drives the network SDK end to end against a TestServer that is started fresh for each test. Each
 * test sends requests through one layer: the HTTP delegate, the SPDY delegate, the degradable
 * network or the cache network. It then checks status codes, bodies, headers or statistics against
 * what the server's paths answer. Several tests change process-wide state, such as the monitored
 * network status, the strategy table, JVM proxy properties, RemoteConfig and XState. Some of them
 * set part of that state back at the end, and later tests depend on this.
 */
package anetwork.channel;

import anet.channel.LocalServer;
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

import android.net.wifi.WifiManager;

import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyResultParser;

import anetwork.channel.anet.ANetworkDelegate;
import anetwork.channel.anet.AsyncResult;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.entity.BasicHeader;
import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.Repeater;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.HttpNetwork;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.Monitor;
import anetwork.channel.monitor.speed.NetworkSpeed;
import anetwork.channel.statist.Statistics;
import anetwork.channel.session.SessionAliveKeeper;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import mtopsdk.common.util.RemoteConfig;
import mtopsdk.mtop.transform.bodyhandler.MtopBodyHandlerFactory;
import mtopsdk.ncache.CacheNetwork;
import mtopsdk.xstate.XState;

import org.android.spdy.RequestPriority;
import org.android.spdy.SessionCb;
import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdyRequest;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyVersion;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;
import org.android.spdy.SuperviseData;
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
    /**
     * A new server per test has a port chosen by the OS, so every URL is built through server.url
     * instead of being written out.
     */
    private TestServer server;
    /**
     * The Robolectric application context, handed to each network layer the tests construct.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        context = RuntimeEnvironment.getApplication();
        // Runs after the context is fetched, because startSdk stores the probe URLs in this
        // context's preferences and initialises the SDK with it.
        server.startSdk(context);
    }

    @After
    public void tearDown() {
        // Stops at once with zero delay, so no handler thread of this test keeps serving after it.
        server.stop();
    }

    /**
     * Wraps the URL first in RequestImpl and then in ParcelableRequest, the form the delegate
     * layer takes; req below stops at RequestImpl for the HttpNetwork layer.
     */
    private ParcelableRequest request(String path) throws Exception {
        return new ParcelableRequest(new RequestImpl(new URL(server.url(path))));
    }

    /**
     * Decodes the whole body as UTF-8, the charset TestServer uses for every answer.
     */
    private static String body(Response r) throws Exception {
        return new String(r.getBytedata(), "UTF-8");
    }

    /** Job 1: HTTP sync, async with a listener, and as a Connection; redirects followed. */
    @Test
    public void httpSendsSyncAsyncAndAsConnection() throws Exception {
        // /redirect answers 302 with Location /echo, so a 200 carrying the echo body shows that
        // the redirect was followed. The JDK server sends X-Test as X-test, and the value comes
        // back as a list that prints as [yes].
        HttpNetworkDelegate http = new HttpNetworkDelegate(context);
        NetworkResponse r = http.syncSend(request("/redirect"));
        assertEquals(200, r.getStatusCode());
        assertEquals("echo:GET:", body(r));
        assertEquals("[yes]", String.valueOf(r.getConnHeadFields().get("X-test")));

        // One-element arrays let the local class write results from callbacks on another thread.
        // The latch orders those writes before the assertions read them.
        final int[] code = {0};
        final int[] finish = {0};
        final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        final CountDownLatch done = new CountDownLatch(1);
        // One class implements all three listener interfaces, so a single wrapper sees the
        // response code, the streamed chunks and the finish event.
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
        // Waits up to ten seconds. Only onFinished counts the latch down, so code and chunks are
        // read after the finish event.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(200, code[0]);
        assertEquals(200, finish[0]);
        // The concatenated chunks must equal the echo body however the data was split.
        assertEquals("echo:GET:", chunks.toString("UTF-8"));

        // /missing answers 404 with the body "missing", and the Connection must still expose that
        // error body.
        Connection conn = http.getConnection(request("/missing"));
        assertEquals(404, conn.getStatusCode());
        assertEquals("missing", new String(conn.getBytedata(), "UTF-8"));
    }

    /**
     * A bare RequestImpl, for layers that take one directly and for tests that set retries,
     * timeouts, method, headers or a body before sending.
     */
    private RequestImpl req(String path) throws Exception {
        return new RequestImpl(new URL(server.url(path)));
    }

    /** Job 1 error paths: retries as RequestConfig allows, read timeout, cancel. */
    @Test
    public void httpRetriesTimesOutAndCancels() throws Exception {
        HttpNetwork http = new HttpNetwork(context);
        // The server counts /flaky hits. With flakyFailures at 1, hit 1 is closed unanswered and
        // hit 2 echoes, so one retry reaches 200.
        server.flakyFailures = 1;
        RequestImpl retried = req("/flaky");
        retried.setRetryTime(1);
        assertEquals(200, http.syncSend(retried, null).getStatusCode());
        // The hit count is already 2, so raising the limit to 100 makes every later /flaky hit in
        // this test fail. With no retry set, the test expects -9.
        server.flakyFailures = 100;
        assertEquals(-9, http.syncSend(req("/flaky"), null).getStatusCode());

        // /slow sleeps 1500 ms before answering, so a 300 ms read timeout expires first, and the
        // test expects -13 from the HTTP layer.
        RequestImpl slow = req("/slow");
        slow.setReadTimeout(300);
        assertEquals(-13, http.syncSend(slow, null).getStatusCode());

        // Cancels a connection to /slow before its 1500 ms answer, and the test expects -5 as the
        // status.
        Connection conn = new HttpNetworkDelegate(context).getConnection(request("/slow"));
        conn.cancel();
        assertEquals(-5, conn.getStatusCode());
    }

    /** A request's statistics are made before its caller is released, on a stream's close and on a session's failure. */
    @Test
    public void statisticsAreMadeBeforeTheCallerIsReleased() throws Exception {
        // Runs twice: once releasing the caller through a stream's close, once through a failed
        // session submit. Both runs must find ip_port already filled.
        for (boolean sessionFails : new boolean[]{false, true}) {
            RequestConfig config = new RequestConfig(request("/echo"), RequestConfig.PROTOCOL_SPDY);
            // The same Statistics instance goes into AsyncResult, so the overrides read exactly
            // what AsyncResult has written by the time it releases the caller.
            final Statistics statistics = new Statistics(config);
            final String[] atRelease = new String[1];
            // The two overrides are the release points, and each records ip_port as it stands at
            // that moment.
            AsyncResult result = new AsyncResult(config, new Repeater(null, null, null), statistics) {
                @Override
                public void onStreamCloseCallback(int statusCode) {
                    atRelease[0] = statistics.getStatisticData().ip_port;
                }

                @Override
                public void onSessionFailed(int errCode) {
                    atRelease[0] = statistics.getStatisticData().ip_port;
                }
            };
            // The test expects onSubmitRequestError to lead to onSessionFailed, and
            // spdyStreamCloseCallback to lead to onStreamCloseCallback.
            if (sessionFails) {
                result.onSubmitRequestError();
            } else {
                result.spdyStreamCloseCallback(null, 1, 0, null, null);
            }
            assertEquals(config.getOrigUrl().getAuthority(), atRelease[0]);
        }
    }

    /** Job 2: SPDY through ATask/AEngine and the engine; timeout, cancel, no network; fallback to HTTP and its memory. */
    @Test
    public void spdySendsAndFallsBackToHttp() throws Exception {
        ANetworkDelegate spdy = new ANetworkDelegate(context);
        NetworkResponse r = spdy.syncSend(request("/echo"));
        assertEquals(200, r.getStatusCode());
        assertEquals("echo:GET:", body(r));
        // The statistics must record SPDY as the connection type for this send.
        assertEquals(ConnTypeEnum.SPDY, r.getStatisticData().connType);

        RequestImpl timesOut = req("/slow");
        timesOut.setReadTimeout(300);
        // Through the SPDY layer, the same 300 ms timeout on /slow is expected as -9 rather than
        // the -13 the HTTP layer gives.
        assertEquals(-9, spdy.syncSend(new ParcelableRequest(timesOut)).getStatusCode());

        // Cancels the async /slow send 200 ms in, well before its 1500 ms answer. get waits up to
        // 5000 and must report -5.
        ParcelableFuture slow = spdy.asyncSend(request("/slow"), null);
        Thread.sleep(200);
        slow.cancel(true);
        assertEquals(-5, slow.get(5000).getStatusCode());

        // Status changes reach this queue from the Monitor listener; poll with a timeout waits for
        // the broadcast to be handled.
        BlockingQueue<NetworkStatusHelper.NetworkStatus> seen = new LinkedBlockingQueue<NetworkStatusHelper.NetworkStatus>();
        INetworkStatusListener l = listener(seen);
        Monitor.addListener(l);
        // With no active network, Monitor must report NO, and the test expects a send to fail with
        // -2.
        TestServer.setNetwork(false);
        assertEquals(NetworkStatusHelper.NetworkStatus.NO, seen.poll(5, TimeUnit.SECONDS));
        assertEquals(-2, spdy.syncSend(request("/echo")).getStatusCode());
        // Wi-Fi comes back before the listener is removed, so later tests start connected and no
        // later change lands in this queue.
        TestServer.setNetwork(true);
        assertEquals(NetworkStatusHelper.NetworkStatus.WIFI, seen.poll(5, TimeUnit.SECONDS));
        Monitor.removeListener(l);

        // A closed local port makes the SPDY aisle fail. The HTTP aisle points at the live server,
        // so the strategy for localhost lists a dead SPDY entry ahead of a working HTTP one.
        int deadPort = LocalServer.closedPort();
        StrategyResultParser.DnsInfo info = new StrategyResultParser.DnsInfo();
        info.host = "localhost";
        info.ips = new String[]{"127.0.0.1"};
        info.aisleses = new StrategyResultParser.Aisles[]{new StrategyResultParser.Aisles(deadPort, "spdy"),
                new StrategyResultParser.Aisles(server.server.getAddress().getPort(), "http")};
        StrategyResultParser.HttpDnsResponse dns = new StrategyResultParser.HttpDnsResponse();
        dns.dnsInfo = new StrategyResultParser.DnsInfo[]{info};
        StrategyCenter.getInstance().update(dns);
        // Uses localhost so the host matches info.host in the installed strategy.
        URL url = new URL("http://localhost:" + server.server.getAddress().getPort() + "/echo");
        // DegradableNetwork must answer 200 over HTTP and then mark the host as degraded.
        Response fallback = new DegradableNetwork(context).syncSend(new RequestImpl(url), null);
        assertEquals(200, fallback.getStatusCode());
        assertEquals(ConnTypeEnum.HTTP, fallback.getStatisticData().connType);
        assertTrue(DegradeHelper.isHostDegraded(url));
        // A change to G4 must clear the degraded mark. Going back to WIFI leaves the monitored
        // status that the other tests expect.
        Monitor.notifyNetworkStatusChanged(NetworkStatusHelper.NetworkStatus.G4);
        assertFalse(DegradeHelper.isHostDegraded(url));
        Monitor.notifyNetworkStatusChanged(NetworkStatusHelper.NetworkStatus.WIFI);
    }

    /**
     * Forwards only status changes into the queue and ignores quality changes.
     */
    private static INetworkStatusListener listener(final BlockingQueue<NetworkStatusHelper.NetworkStatus> seen) {
        return new INetworkStatusListener() {
            public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
                seen.add(status);
            }

            public void onNetworkQualityChanged(NetworkSpeed speed) {
            }
        };
    }

    /** Job 3: CacheNetwork through each NetworkType, and a gzipped body with its headers. */
    @Test
    public void cacheNetworkAndGzipBody() throws Exception {
        // Every NetworkType value must give the same answers for get, gets, post and posts. The
        // type is the assertion message, so a failure names it.
        for (CacheNetwork.NetworkType type : CacheNetwork.NetworkType.values()) {
            CacheNetwork net = new CacheNetwork(context, type);
            assertEquals(type + "", "echo:GET:", body(net.get(server.url("/echo"), null, true, false, 0)));
            assertEquals(type + "", "echo:GET:", body(net.gets(server.url("/echo"), null, true, false, 0, null)));
            // A POST echoes its body, so a=1 comes back as echo:POST:a=1.
            assertEquals(type + "", "echo:POST:a=1", body(net.post(server.url("/echo"), null, "a=1".getBytes(), true, false)));
            assertEquals(type + "", "echo:POST:b=2", body(net.posts(server.url("/echo"), null, "b=2".getBytes(), true, false, null)));
        }

        String text = "0123456789012345678901234567890123456789";
        Map<String, String> headers = new HashMap<String, String>();
        // The factory fills headers with content-encoding gzip, and those headers are copied onto
        // the request below.
        IBodyHandler gz = MtopBodyHandlerFactory.createGzipBodyHandler(text.getBytes(), 10, headers);
        assertEquals("gzip", headers.get("content-encoding"));
        RequestImpl post = req("/echo");
        post.setMethod("POST");
        // Copies each entry the factory wrote into a BasicHeader list, the form setHeaders takes.
        List<Header> list = new ArrayList<Header>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            list.add(new BasicHeader(e.getKey(), e.getValue()));
        }
        post.setHeaders(list);
        post.setBodyHandler(gz);
        // The server gunzips gzip bodies, so the echo shows the plain 40-character text.
        // lastHeader shows that the body went out compressed.
        assertEquals("echo:POST:" + text, body(new HttpNetwork(context).syncSend(post, null)));
        assertEquals("gzip", server.lastHeader.get("Content-Encoding"));
    }

    /** Job 4: proxy and Wi-Fi details answer from the device. */
    @Test
    public void proxyAndWifiDetails() throws Exception {
        new HttpNetwork(context);
        TestServer.setNetwork(true);
        // Pauses before reading the status, so the broadcast sent by setNetwork has been acted on.
        Thread.sleep(300);
        assertEquals(NetworkStatusHelper.NetworkStatus.WIFI, NetworkStatusHelper.getStatus());
        // No proxy properties are set yet, so getWifiProxy must be null.
        assertNull(NetworkStatusHelper.getWifiProxy());
        // getWifiProxy is expected to pick up the JVM proxy properties. The finally block clears
        // them, so later code sees no proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "3128");
        try {
            assertEquals(Integer.valueOf(3128), NetworkStatusHelper.getWifiProxy().second);
            assertTrue(NetworkStatusHelper.isProxy());
            assertEquals("proxy", NetworkStatusHelper.getProxyType());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Reflection with setAccessible reaches HttpProxy's factory and getBasicAuthorization from
        // this test's package.
        Class<?> proxyClass = Class.forName("anetwork.channel.http.HttpProxy");
        java.lang.reflect.Method make = proxyClass.getMethod("newInstance", String.class, int.class, String.class, String.class);
        java.lang.reflect.Method auth = proxyClass.getMethod("getBasicAuthorization");
        make.setAccessible(true);
        auth.setAccessible(true);
        // For user a and password b, the expected value is the Basic scheme followed by the Base64
        // of user:password, as HTTP Basic authentication defines.
        assertEquals("Basic YTpi", auth.invoke(make.invoke(null, "127.0.0.1", 3128, "a", "b")));
        // Reads the BSSID from the WifiManager of the context the SDK stored, and the SDK must
        // report the same one.
        WifiManager wm = (WifiManager) NetworkSdkSetting.context.getSystemService(Context.WIFI_SERVICE);
        assertEquals(wm.getConnectionInfo().getBSSID(), NetworkStatusHelper.getWifiBSSID());
        assertTrue(NetworkStatusHelper.getNetworkDetail().contains("status=WIFI"));
    }

    /** Job 5: keep-alive pings on the interval while in front; DelayTaskMgr repeats and removes tasks. */
    @Test
    public void keepAlivePingsAndDelayTasks() throws Exception {
        new HttpNetwork(context);
        TestServer.setNetwork(true);
        final AtomicInteger runs = new AtomicInteger();
        // A repeating task on a 50 ms interval. Over 400 ms at least 3 runs are required, which
        // leaves slack for scheduling delay.
        Task repeating = new Task(new Runnable() {
            public void run() {
                runs.incrementAndGet();
            }
        }, true, 50);
        DelayTaskMgr.sendTask(repeating);
        Thread.sleep(400);
        DelayTaskMgr.removeTask(repeating);
        // After removeTask the count must stay unchanged for another 200 ms.
        int after = runs.get();
        assertTrue(after >= 3);
        Thread.sleep(200);
        assertEquals(after, runs.get());

        final AtomicInteger pings = new AtomicInteger();
        // A dynamic proxy for SessionCb that counts spdyPingRecvCallback calls. Every other method
        // does nothing and returns 0 for int results and null otherwise.
        SessionCb cb = (SessionCb) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SessionCb.class}, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
                        if (m.getName().equals("spdyPingRecvCallback")) {
                            pings.incrementAndGet();
                        }
                        return m.getReturnType() == int.class ? 0 : null;
                    }
                });
        // A stream callback that ignores every call; only the session it opens matters here.
        Spdycb stream = (Spdycb) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Spdycb.class}, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
                        return null;
                    }
                });
        SpdySession session = SpdyAgent.getInstance(context, SpdyVersion.SPDY3, SpdySessionKind.NONE_SESSION)
                .submitRequest(new SpdyRequest(new URL(server.url("/echo").replace("127.0.0.1", "localhost")), "GET", RequestPriority.DEFAULT_PRIORITY, 5000, 5000),
                        null, null, 1L, stream, cb, null, 0);
        // With keepAliveInterval at 1, the 3500 ms wait must give at least 2 pings. The finally
        // block sets it back to 45.
        RemoteConfig.getInstance().keepAliveInterval = 1;
        try {
            SessionAliveKeeper.tryPutSession("hws.m.shop.example", false, session);
            Thread.sleep(3500);
            assertTrue("pings=" + pings.get(), pings.get() >= 2);
            // Once XState marks the app as in the background, pings must stop. The first 1200 ms
            // lets any ping already under way arrive, and the count must then stay fixed for the
            // next 1200 ms.
            XState.setValue(XState.KEY_APP_BACKGROUND, "true");
            Thread.sleep(1200);
            int inBack = pings.get();
            Thread.sleep(1200);
            assertEquals(inBack, pings.get());
        } finally {
            // Resets the background flag, drops the session from the keeper and restores the
            // interval even when an assertion failed, so no pings run on into later tests.
            XState.setValue(XState.KEY_APP_BACKGROUND, null);
            SessionAliveKeeper.clearSession(session);
            RemoteConfig.getInstance().keepAliveInterval = 45;
        }
    }
}
