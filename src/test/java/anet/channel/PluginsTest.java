/*
 * Tests the plugins that PluginManager hands out and the SessionCenter failures that drive them.
 * Two tests point StrategyCenter's dispatch address at a local server and count its
 * /amdc/mobileDispatch requests: one after six 503 replies on an ACCS host, the other after no
 * strategy of a host can connect. Other tests check the exceptions getThrowsException raises when
 * there is no strategy or no network. They also check that the local DNS plugin supplies a
 * strategy once a host is marked ACCS, and that the mock strategy plugin serves and then clears
 * what it is given.
 */
package anet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import anet.channel.entity.ConnType;
import anet.channel.plugin.LocalDnsPlugin;
import anet.channel.plugin.MockStrategyPlugin;
import anet.channel.plugin.PluginConfig;
import anet.channel.plugin.PluginManager;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyResultParser;
import anet.channel.strategy.StrategyUtils;
import anet.channel.strategy.dispatch.DispatchUtil;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 4: the plugins PluginManager holds by tag, and the session errors they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    @Before
    public void setUp() {
        SessionCenter.init(RuntimeEnvironment.getApplication(), "testKey");
    }

    /**
     * Answers every dispatch request with an empty dns list and records it, so tests can count
     * refreshes by their query.
     */
    static LocalServer dispatchServer() throws IOException {
        LocalServer server = new LocalServer();
        server.route("/amdc/mobileDispatch", new LocalServer.Route() {
            public void handle(HttpExchange ex, byte[] body) throws IOException {
                LocalServer.send(ex, 200, "{\"dns\":[]}".getBytes());
            }
        });
        StrategyCenter.getInstance().setDispatchServer("127.0.0.1:" + server.port());
        return server;
    }

    @Test
    public void failOverRefreshesAfterSixServerErrors() throws Exception {
        try (final LocalServer dispatch = dispatchServer(); LocalServer server = new LocalServer()) {
            server.route("/err", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    LocalServer.send(ex, 503, null);
                }
            });
            // The refresh is expected to ask for this center host rather than the failing host, so
            // the query checked below carries domain=center.test.
            StrategyUtils.setACCSCenterHost("center.test");
            StrategyUtils.addACCSHost("fo.test");
            FlowControlTest.strategy("fo.test", server.port(), "http");
            URL url = new URL("http://fo.test/err");
            Session s = SessionCenter.getInstance().getThrowsException(url.toString(), 5000);
            for (int i = 0; i < 6; i++) {
                // Before the sixth request, the 300 ms pause gives any refresh caused by the first
                // five errors time to arrive. Zero requests shows that five errors are not enough.
                if (i == 5) {
                    Thread.sleep(300);
                    assertEquals(0, dispatch.requests.size());
                }
                LocalServer.Cb cb = new LocalServer.Cb();
                s.request(url, Session.Method.GET, null, null, cb);
                assertTrue(cb.await());
                assertEquals(503, cb.code);
            }
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    // Exactly one request means the sixth 503 caused a single refresh.
                    return dispatch.count("/amdc/mobileDispatch?domain=center.test") == 1;
                }
            }));
        }
    }

    @Test
    public void failOverRefreshesWhenAllStrategiesFail() throws Exception {
        try (final LocalServer dispatch = dispatchServer()) {
            // A released port makes the host's only strategy fail to connect.
            FlowControlTest.strategy("dead.test", LocalServer.closedPort(), "http");
            try {
                SessionCenter.getInstance().getThrowsException("http://dead.test/", 5000);
                fail();
            } catch (ConnectException expected) {
            }
            // Here the failing host itself, dead.test, is the domain asked for.
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    return dispatch.count("/amdc/mobileDispatch?domain=dead.test") == 1;
                }
            }));
        }
    }

    @Test
    public void sessionCenterErrors() throws Exception {
        try {
            // none.test has no strategy, so with the network up the lookup fails for lack of
            // strategies.
            SessionCenter.getInstance().getThrowsException("http://none.test/", 1000);
            fail();
        } catch (NoAvailStrategyException expected) {
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network removed, the network check must take precedence over the missing
        // strategy, giving NoNetworkException for the same host.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            SessionCenter.getInstance().getThrowsException("http://none.test/", 1000);
            fail();
        } catch (NoNetworkException expected) {
        }
    }

    @Test
    public void localDnsGivesStrategyForAccsHost() throws Exception {
        // this machine's own name, which no other test gives strategies or makes an ACCS host
        String host = InetAddress.getLocalHost().getHostName();
        LocalDnsPlugin localDns = PluginManager.getInstance().getPlugin(PluginConfig.LOCAL_DNS);
        // Before the host is marked ACCS, the plugin returns nothing for it.
        assertTrue(localDns.afterCall(host).isEmpty());
        StrategyUtils.addACCSHost(host);
        List<IConnStrategy> list = StrategyCenter.getInstance().getConnStrategyListByHost(host);
        assertEquals(1, list.size());
        assertTrue(DispatchUtil.isIPAddress(list.get(0).getIp()));
        // The strategy's IP must equal the address the JDK resolves for the same name, and its
        // type must be ACCS 0RTT.
        assertEquals(InetAddress.getByName(host).getHostAddress(), list.get(0).getIp());
        assertEquals(ConnType.ACCS_0RTT, list.get(0).getConnType());
    }

    @Test
    public void mockStrategyAnswersWhatItWasGiven() throws Exception {
        MockStrategyPlugin mock = PluginManager.getInstance().getPlugin(PluginConfig.MOCK_STRATEGY);
        mock.mockUpdate(StrategyResultParser.parse(new JSONObject("{\"dns\":[{\"host\":\"mock.test\","
                + "\"ips\":[\"10.0.0.1\",\"10.0.0.2\"],\"aisles\":[{\"port\":80,\"protocol\":\"http\"},"
                + "{\"port\":81,\"protocol\":\"bogus\"}],\"safeAisles\":\"443\"}]}")));
        List<IConnStrategy> list = StrategyCenter.getInstance().getConnStrategyListByHost("mock.test");
        assertEquals(2, list.size());
        assertEquals("10.0.0.2", list.get(1).getIp());
        assertEquals(80, list.get(1).getPort());
        // safeAisles is returned as the string it was given.
        assertEquals("443", mock.getSafeAisles("mock.test"));
        // Feeding an empty dns list leaves the host with no strategies.
        mock.mockUpdate(StrategyResultParser.parse(new JSONObject("{\"dns\":[]}")));
        assertTrue(StrategyCenter.getInstance().getConnStrategyListByHost("mock.test").isEmpty());
    }
}
