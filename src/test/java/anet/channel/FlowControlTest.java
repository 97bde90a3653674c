package anet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnType;
import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.entity.EventType;
import anet.channel.flowcontrol.FlowControl;
import anet.channel.session.AccsSession;
import anet.channel.strategy.IPConnStrategy;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyResultParser;
import anet.channel.strategy.StrategyUtils;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 2: 420/421/422 answers and custom frames make later requests wait or be refused until they expire. */
@RunWith(RobolectricTestRunner.class)
public class FlowControlTest {

    @Before
    public void setUp() {
        SessionCenter.init(RuntimeEnvironment.getApplication(), "testKey");
    }

    static void strategy(String host, int port, String protocol) throws Exception {
        // One dns entry with one IP and one aisle, for example host flow.test on the server's port
        // with protocol http.
        StrategyCenter.getInstance().update(StrategyResultParser.parse(new JSONObject("{\"dns\":[{\"host\":\"" + host
                + "\",\"ips\":[\"127.0.0.1\"],\"aisles\":[{\"port\":" + port + ",\"protocol\":\"" + protocol + "\"}]}]}")));
    }

    @Test
    public void stdAnswersMakeLaterRequestsWaitOrBeRefused() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        try (LocalServer server = new LocalServer()) {
            server.route("/gw/limited/", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    // Only the first call is limited: 420 with delay 600 and expire 3000 for api
                    // limited. Later calls get 200 ok.
                    if (calls.getAndIncrement() == 0) {
                        LocalServer.send(ex, 420, null, "x-tmd-api", "limited", "x-tmd-delay", "600", "x-tmd-expire", "3000");
                    } else {
                        LocalServer.send(ex, 200, "ok".getBytes());
                    }
                }
            }).route("/gw/stop/", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    // With delay -1, later requests are refused instead of held, as the refused
                    // request below shows. Expire 1000 is why the test sleeps 1100 ms at the end.
                    LocalServer.send(ex, 421, null, "x-tmd-delay", "-1", "x-tmd-expire", "1000");
                }
            });
            StrategyUtils.addACCSHost("flow.test");
            strategy("flow.test", server.port(), "http");
            URL limited = new URL("http://flow.test/gw/limited/1.0");
            Session s = SessionCenter.getInstance().getThrowsException(limited.toString(), 5000);

            LocalServer.Cb first = new LocalServer.Cb();
            s.request(limited, Session.Method.GET, null, null, first);
            assertTrue(first.await());
            assertEquals(420, first.code);

            long sent = System.currentTimeMillis();
            LocalServer.Cb second = new LocalServer.Cb();
            s.request(limited, Session.Method.GET, null, null, second);
            assertTrue(second.await());
            assertEquals(200, second.code);
            assertEquals("ok", second.data.toString());
            // The second request is held back but still succeeds: the server sees it at least 300
            // ms after it was sent.
            assertTrue(server.times.get(1) - sent >= 300);

            LocalServer.Cb stop = new LocalServer.Cb();
            s.request(new URL("http://flow.test/gw/stop/1.0"), Session.Method.GET, null, null, stop);
            assertTrue(stop.await());
            assertEquals(421, stop.code);

            LocalServer.Cb refused = new LocalServer.Cb();
            s.request(limited, Session.Method.GET, null, null, refused);
            assertTrue(refused.await());
            // The refusal is local: the server saw only limited, limited and stop, three requests
            // in all.
            assertEquals(421, refused.errorCode);
            assertEquals(3, server.requests.size());

            Thread.sleep(1100);
            // After the 1000 ms expiry has passed, no flow-control info remains.
            assertEquals(null, FlowControl.getFlowControlInfo(null));
        }
    }

    /**
     * Builds a frame from a 0x20 byte, seven zero bytes, a zero byte, the length-prefixed api name
     * and another zero byte. It then writes a 16-bit total size and the extension fields, each
     * with a 16-bit header whose top six bits hold the id and low ten bits the value length.
     */
    static byte[] frame(String status, String delay, String expire) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0x20);
        d.write(new byte[7]);
        d.writeByte(0);
        byte[] aname = "mtop.api|1.0".getBytes("utf-8");
        d.writeByte(aname.length);
        d.write(aname);
        d.writeByte(0);
        String[][] ext = {{"5", status}, {"6", delay}, {"7", expire}};
        int size = 0;
        for (String[] e : ext) {
            // Each field adds two header bytes plus its value length: "422", "-1" and "1000" give
            // 5 + 4 + 6 = 15.
            size += 2 + e[1].length();
        }
        d.writeShort(size);
        for (String[] e : ext) {
            // Id 5 with length 3 gives (5 << 10) | 3 = 5123.
            d.writeShort((Integer.parseInt(e[0]) << 10) | e[1].length());
            d.write(e[1].getBytes("utf-8"));
        }
        return b.toByteArray();
    }

    @Test
    public void customFrameRefusesLaterFrames() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.route("/accs/auth", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    LocalServer.send(ex, 200, null);
                }
            }).route("/customframe", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    LocalServer.send(ex, 200, frame("422", "-1", "1000"));
                }
            });
            IPConnStrategy cs = IPConnStrategy.Factory.createIpStrategy("127.0.0.1",
                    new StrategyResultParser.Aisles(server.port(), "accs_0rtt"));
            assertEquals(ConnType.ACCS_0RTT, cs.getConnType());
            // onException fills this with the refused frame's data id and error code, and the
            // latch signals that it arrived.
            final int[] refused = new int[2];
            final CountDownLatch refusal = new CountDownLatch(1);
            AccsSession s = new AccsSession(RuntimeEnvironment.getApplication(), new ConnInfo("cst.test", "cst", cs),
                    "testKey", new AccsFrameCb() {
                        public void onException(int dataId, int errorCode, boolean needRetry, String detail) {
                            refused[0] = dataId;
                            refused[1] = errorCode;
                            refusal.countDown();
                        }
                    });
            final CountDownLatch authed = new CountDownLatch(1);
            s.registerEventcb(EventType.AUTH_SUCC.getType(), new EventCb() {
                public void onEvent(Session session, EventType eventType, Event event) {
                    authed.countDown();
                }
            });
            // The test waits for AUTH_SUCC before sending frames. The server's first request is
            // the auth call carrying the app key.
            s.connect();
            assertTrue(authed.await(10, TimeUnit.SECONDS));
            assertTrue(server.requests.get(0).startsWith("/accs/auth?appkey=testKey"));

            s.sendCustomFrame(1, "hello".getBytes(), 100);
            // The 422 answer to the first frame sets flow-control info asynchronously, so the test
            // polls until it appears.
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    return FlowControl.getFlowControlInfo(null) != null;
                }
            }));
            s.sendCustomFrame(2, "again".getBytes(), 100);
            assertTrue(refusal.await(10, TimeUnit.SECONDS));
            assertEquals(2, refused[0]);
            // The second frame is refused with error 70023 without being sent, since the server
            // saw the custom-frame path once.
            assertEquals(70023, refused[1]);
            assertEquals(1, server.count("/customframe"));
            s.close();
            // Sleeps past the 1000 ms expiry so the refusal is gone before other tests run.
            Thread.sleep(1100);
        }
    }
}
