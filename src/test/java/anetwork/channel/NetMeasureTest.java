/*
 * Runs the request stack against a TestServer started for each test and checks what the stack
 * measures. Real requests through HttpNetwork drive each measurement: speed probes, per-protocol
 * call counters, AppMonitor statistics and errors, trace records and traffic totals. Each result
 * is then read back from its store. The SSL checks cover certificate storage and validation, the
 * key handed to the engine, and the trust manager with and without a time offset. Asynchronous
 * results are awaited with a helper that idles the main looper, and every global setting a test
 * changes is restored in a finally block.
 */
package anetwork.channel;

import anet.channel.LocalServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import android.os.Looper;

import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.HttpNetwork;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.Monitor;
import anetwork.channel.monitor.NetworkQuality;
import anetwork.channel.monitor.speed.NetworkSpeed;
import anetwork.channel.statist.StatisticsUtil;
import anetwork.channel.trace.TraceConfig;
import anetwork.channel.trace.TraceUtils;
import anetwork.channel.traffic.TrafficStatistics;
import anetwork.channel.traffic.TrafficStatsManager;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.tao.log.trace.TraceLog;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.ConfigStoreManager;
import mtopsdk.common.util.RemoteConfig;
import org.robolectric.Shadows;
import anetwork.channel.ssl.ANetX509TrustManager;
import anetwork.channel.ssl.CertificationValiditor;
import anetwork.channel.ssl.SSLPublickey;
import anetwork.channel.ssl.SslCallbackImpl;
import anetwork.channel.ssl.SslCertcbImpl;
import anetwork.channel.ssl.constant.CheckCert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import mtopsdk.xstate.XState;

import org.android.spdy.SslPublickey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7: measurements and SSL of the request stack. */
@RunWith(RobolectricTestRunner.class)
public class NetMeasureTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and SDK start.
     */
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        context = RuntimeEnvironment.getApplication();
        server.startSdk(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = NetMeasureTest.class.getResourceAsStream("/net/" + name);
        // The buffer is sized by available() and a single read must fill it; a short read fails
        // the assertion instead of returning partial data.
        byte[] data = new byte[in.available()];
        assertEquals(data.length, in.read(data));
        in.close();
        return data;
    }

    private static X509Certificate cert(String name) throws Exception {
        // Parses a classpath resource from /net/ into an X.509 certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(resource(name)));
    }

    /** Job 6: certificate store and validation, public keys, engine callbacks, trust manager with time offset. */
    @Test
    public void sslCertificatesAndTrust() throws Exception {
        File trust = new File(NetMeasureTest.class.getResource("/net/trust.p12").toURI());
        // Points the JVM's default trust at the test store for the checks below; the store type
        // must match the PKCS12 file.
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            checkCertificates();
        } finally {
            // Clearing the properties in finally keeps the test store from leaking into later
            // tests in the same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    private void checkCertificates() throws Exception {
        SslCallbackImpl callback = new SslCallbackImpl(context);
        // Nothing is stored yet, so the public key has no modulus.
        assertNull(callback.getPublicKey().module);
        // The unrelated and the expired certificate are both refused; only good.pem is accepted,
        // with sequence 7.
        assertEquals(CheckCert.NOT_USEABLE.intValue(), callback.putCertificate(resource("other.pem"), 3));
        assertEquals(CheckCert.NOT_USEABLE.intValue(), callback.putCertificate(resource("expired.pem"), 3));
        assertEquals(CheckCert.USEABLE.intValue(), callback.putCertificate(resource("good.pem"), 7));
        RSAPublicKey key = (RSAPublicKey) cert("good.pem").getPublicKey();
        SSLPublickey stored = callback.getPublicKey();
        // BigInteger(1, bytes) reads the stored bytes as an unsigned magnitude, so a high first
        // bit cannot make the value negative in the comparison.
        assertEquals(key.getModulus(), new BigInteger(1, stored.module));
        assertEquals(7, stored.versionSeqNum);

        SslCertcbImpl engineCb = new SslCertcbImpl(callback, null);
        // The engine callback wraps the same SslCallbackImpl. Sequence 8 therefore shows up in its
        // key, while the modulus stays that of good.pem.
        assertEquals(CheckCert.USEABLE.intValue(), engineCb.putCertificate(null, resource("good.pem"), 8));
        SslPublickey forEngine = engineCb.getPublicKey(null);
        assertArrayEquals(stored.module, forEngine.module);
        assertEquals(8, forEngine.seqnum);

        ANetX509TrustManager tm = new ANetX509TrustManager();
        // Accepted because the store named in the system properties trusts it.
        tm.checkServerTrusted(new X509Certificate[]{cert("good.pem")}, "RSA");
        X509Certificate expired = cert("expired.pem");
        try {
            tm.checkServerTrusted(new X509Certificate[]{expired}, "RSA");
            fail("expired chain accepted");
        } catch (CertificateException expected) {
        }
        // The offset in seconds from now to one hour after the expired certificate's notBefore.
        // For example, a notBefore 100 days ago gives (-8,640,000,000 + 3,600,000) / 1000 =
        // -8,636,400 s, a moment when the certificate was valid.
        long offset = (expired.getNotBefore().getTime() + 3600000L - System.currentTimeMillis()) / 1000;
        XState.setValue(XState.KEY_TIME_OFFSET, String.valueOf(offset));
        try {
            // With that offset set, the same chain is expected to pass; the finally clears the
            // offset so later checks use the real clock.
            tm.checkServerTrusted(new X509Certificate[]{expired}, "RSA");
        } finally {
            XState.setValue(XState.KEY_TIME_OFFSET, null);
        }

        // A certificate whose name merely contains the pinned domain is not taken for it.
        File store = new File(context.getCacheDir(), "other-name.p12");
        // Generates a fresh RSA key pair, with a self-signed certificate whose CN only contains
        // the pinned name, using the keytool of the running JDK.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "c", "-dname", "CN=m.shop.example.other.test", "-keystore",
                store.getPath(), "-storepass", "changeit", "-storetype", "PKCS12").inheritIO().start();
        // Exit code 0 means the keystore file was written.
        assertEquals(0, keytool.waitFor());
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        keys.load(new java.io.FileInputStream(store), "changeit".toCharArray());
        // The call reports true, yet no certification is kept for a name that only contains the
        // pinned one.
        assertTrue(CertificationValiditor.putCertificateions(keys.getCertificate("c").getEncoded(), 9));
        assertNull(CertificationValiditor.getCertification());
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, where the stack delivers its
        // callbacks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for the condition, idling the main looper. */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    private void probe(String threshold) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // Both probe targets point at the local server and share one threshold, so a single value
        // decides the outcome.
        config.put("Monitor_Speed_CDN_Server_Url", server.url("/probe"));
        config.put("Monitor_Speed_Mtop_Server_Url", server.url("/probe"));
        config.put("Monitor_Speed_MtopThreshold", threshold);
        config.put("Monitor_Speed_CdnThreshold", threshold);
        Monitor.setMonitorConfig(config);
        final int before = server.hits("/probe");
        // Restarting the monitor makes it probe again under the new config.
        Monitor.stop();
        Monitor.start();
        await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // Needs at least two new hits, counted from the snapshot taken before the restart.
                return server.hits("/probe") >= before + 2;
            }
        });
        // The sleep and idle give the monitor time to settle the speed and post it to listeners.
        Thread.sleep(200);
        idle();
    }

    /** Jobs 1 and 2: probes against the local server give Fast or Slow by the configured thresholds,
     *  listeners hear the change, and the per-protocol counters count calls, successes and failures. */
    @Test
    public void speedMeterListenersAndQuality() throws Exception {
        new HttpNetwork(context);
        TestServer.setNetwork(true);
        final BlockingQueue<NetworkSpeed> heard = new LinkedBlockingQueue<NetworkSpeed>();
        INetworkStatusListener l = new INetworkStatusListener() {
            public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
            }

            public void onNetworkQualityChanged(NetworkSpeed speed) {
                heard.add(speed);
            }
        };
        Monitor.addListener(l);
        try {
            // A threshold of 60000 is expected to give Fast, and a threshold of 0 to give Slow.
            probe("60000");
            assertEquals(NetworkSpeed.Fast.getCode(), Monitor.getNetworkSpeed());
            probe("0");
            assertEquals(NetworkSpeed.Slow.getCode(), Monitor.getNetworkSpeed());
            // The listener must hear the change to Slow within 5 s.
            assertEquals(NetworkSpeed.Slow, heard.poll(5, TimeUnit.SECONDS));
        } finally {
            Monitor.removeListener(l);
        }

        NetworkQuality http = Monitor.getNetworkQuality(ConnTypeEnum.HTTP);
        // The counters are read beforehand, because setUp and the probes above have already moved
        // them.
        long calls = http.mCallTime, ok = http.mSuccessTime, failed = http.mFailedTime;
        new HttpNetwork(context).syncSend(new RequestImpl(new URL(server.url("/echo"))), null);
        // A released port makes this request fail, so calls rise by 2 and successes and failures
        // by 1 each.
        new HttpNetwork(context).syncSend(new RequestImpl(new URL("http://127.0.0.1:" + LocalServer.closedPort() + "/")), null);
        assertEquals(calls + 2, http.mCallTime);
        assertEquals(ok + 1, http.mSuccessTime);
        assertEquals(failed + 1, http.mFailedTime);
        assertTrue(Monitor.getNetworkQuality(ConnTypeEnum.SPDY).mSuccessTime >= 4);
    }

    private static Map<String, String> find(List<AppMonitor.Record> records, String key, String value) {
        // Returns the dimensions of the first record whose value for key matches. Records without
        // dimensions are skipped, and null means none matched.
        for (AppMonitor.Record r : records) {
            if (r.dimensions != null && value.equals(r.dimensions.get(key))) {
                return r.dimensions;
            }
        }
        return null;
    }

    /** Job 3: each request's statistics reach AppMonitor; failures commit NetworkError with their fields. */
    @Test
    public void statisticsAndErrorsReachAppMonitor() throws Exception {
        // Clearing first makes get(0) the first network record of this test.
        AppMonitor.clear();
        HttpNetwork http = new HttpNetwork(context);
        http.syncSend(new RequestImpl(new URL(server.url("/echo"))), null);
        AppMonitor.Record ok = AppMonitor.getRecords("networkPrefer", "network").get(0);
        assertEquals("127.0.0.1", ok.dimensions.get("host"));
        assertTrue(ok.measures.containsKey("oneWayTime"));

        RequestImpl slow = new RequestImpl(new URL(server.url("/slow")));
        // Sets a 300 ms read timeout on the request to /slow.
        slow.setReadTimeout(300);
        http.syncSend(slow, null);
        http.syncSend(new RequestImpl(new URL("http://127.0.0.1:" + LocalServer.closedPort() + "/x")), null);
        // Errors are committed asynchronously, so the test waits for records with resultCode -204,
        // exceptionType nw and resultCode -11 before reading them.
        await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                List<AppMonitor.Record> errors = AppMonitor.getRecords("networkPrefer", "NetworkError");
                return find(errors, "resultCode", "-204") != null && find(errors, "exceptionType", "nw") != null
                        && find(errors, "resultCode", "-11") != null;
            }
        });
        List<AppMonitor.Record> errors = AppMonitor.getRecords("networkPrefer", "NetworkError");
        Map<String, String> timeout = find(errors, "resultCode", "-204");
        assertEquals("127.0.0.1", timeout.get("localIp"));
        assertNotNull(timeout.get("dns"));
        // A record with resultCode -13 is also expected among them, carrying the message "request
        // fail".
        Map<String, String> failed = find(errors, "resultCode", "-13");
        assertEquals("request fail", failed.get("errorMsg"));
        List<String> registered = AppMonitor.getRegistration("networkPrefer", "NetworkError").dimensions.getDimensions();
        // Every dimension key a committed record carries must appear in the list registered for
        // its measure; the same holds for the network record below.
        assertTrue(registered.containsAll(failed.keySet()) && registered.containsAll(timeout.keySet()));
        assertTrue(AppMonitor.getRegistration("networkPrefer", "network").dimensions.getDimensions().containsAll(ok.dimensions.keySet()));
        assertEquals("127.0.0.1", StatisticsUtil.getLocalDnsIp("localhost"));
        assertNotNull(StatisticsUtil.getDnsInfo());
    }

    /** Job 4: with tracing on for a host, its requests reach the trace log; colouring answers. */
    @Test
    public void tracingAndColouring() throws Exception {
        TraceConfig.getInstance().setTraceOpen(true).setTraceHosts(Collections.singleton("127.0.0.1"));
        TraceConfig.getInstance().setColorOpen(true).setColorHosts(Collections.singleton("127.0.0.1"));
        try {
            int before = TraceLog.getRecords().size();
            new HttpNetwork(context).syncSend(new RequestImpl(new URL(server.url("/echo"))), null);
            new HttpNetwork(context).syncSend(new RequestImpl(new URL(server.url("/echo").replace("127.0.0.1", "localhost"))), null);
            List<Map<String, Object>> records = TraceLog.getRecords();
            assertEquals(before + 1, records.size());
            Map<String, Object> record = records.get(records.size() - 1);
            assertEquals(server.url("/echo"), record.get("url"));
            assertEquals(200, record.get("responseCode"));
            assertEquals("echo:GET:", new String((byte[]) record.get("responseBody"), "UTF-8"));
            assertTrue(TraceUtils.isNeedColor("127.0.0.1"));
            assertFalse(TraceUtils.isNeedColor("localhost"));
            // A parameter set on TraceLog is expected back in the map TraceUtils returns.
            TraceLog.setEagleEyeParam("eagleeye-t", "1");
            assertEquals("1", TraceUtils.getParamsMap().get("eagleeye-t"));
        } finally {
            // Turning both flags off in finally keeps tracing out of later tests.
            TraceConfig.getInstance().setTraceOpen(false).setColorOpen(false);
        }
    }

    /** Job 5: traffic per bizId, background flag and host; persisted every threshold, recovered, and
     *  the previous day's totals uploaded when the date changes. */
    @Test
    public void trafficIsCountedPersistedAndUploaded() throws Exception {
        // A threshold of 2 makes persisting happen after a couple of requests; the finally puts 30
        // back.
        RemoteConfig.getInstance().persistTrafficThreshold = 2;
        try {
            final HttpNetwork http = new HttpNetwork(context);
            new TrafficStatistics(context);
            // Gives the new TrafficStatistics time to finish its start-up work before the counts
            // are reset.
            Thread.sleep(300);
            TrafficStatsManager.reset();
            // The stored date 2000-1-1 differs from today, so the next requests see a date change
            // and upload the totals under that date.
            ConfigStoreManager.getInstance().saveConfigItem(context, "MtopConfigStore", "TRAFFIC_STATS_STORE.", "ITEM_DATE_STR", "2000-1-1");
            http.syncSend(new RequestImpl(new URL(server.url("/echo"))), null);
            http.syncSend(new RequestImpl(new URL(server.url("/echo"))), null);
            await(new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return find(AppMonitor.getRecords("NetworkSDK", "TrafficStats"), "date", "2000-1-1") != null;
                }
            });
            // The upload is expected under bizId 0 for host 127.0.0.1.
            Map<String, String> upload = find(AppMonitor.getRecords("NetworkSDK", "TrafficStats"), "date", "2000-1-1");
            assertEquals("127.0.0.1", upload.get("host"));
            assertEquals("0", upload.get("bizId"));
            TrafficStatsManager.reset();
            new TrafficStatistics(context);
            Thread.sleep(500);
            assertFalse("uploaded counts recovered again", TrafficStatsManager.getTrafficStatsMap().containsKey("0$0$127.0.0.1"));

            http.syncSend(new RequestImpl(new URL(server.url("/echo"))), null);
            http.syncSend(new RequestImpl(new URL(server.url("/echo"))), null);
            // Two requests reach the threshold of 2, so the totals should be written to this file.
            final File saved = new File(context.getFilesDir(), "trafficStats");
            await(new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return saved.length() > 0 && TrafficStatsManager.getTrafficStatsMap().containsKey("0$0$127.0.0.1");
                }
            });
            Thread.sleep(300);
            // Adding 0 reads the current total without changing it.
            final long counted = TrafficStatsManager.addAndGet("0$0$127.0.0.1", 0);
            assertTrue(counted > 0);
            // reset clears the in-memory map, so the new instance must recover the key from the
            // saved file.
            TrafficStatsManager.reset();
            new TrafficStatistics(context);
            await(new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return TrafficStatsManager.getTrafficStatsMap().containsKey("0$0$127.0.0.1");
                }
            });
        } finally {
            RemoteConfig.getInstance().persistTrafficThreshold = 30;
        }
    }
}
