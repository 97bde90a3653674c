/*
 * Exercises horse ride and StandardSpdySession against loopback endpoints. One test gives
 * StrategyCenter a host with an unreachable aisle and a reachable one, and waits for the reachable
 * one to be ranked first. Another opens a spdy session through SessionCenter and expects both a
 * ping answer and a routed GET to come back. The last builds a session by hand with a 300 ms ping
 * timeout, against a listener that stops accepting connections, and expects a data timeout
 * followed by disconnection. SessionCenter is initialised before each test, because sessions and
 * strategies are reached through it.
 */
package anet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnType;
import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.entity.EventType;
import anet.channel.session.StandardSpdySession;
import anet.channel.strategy.IPConnStrategy;
import anet.channel.strategy.StrategyCenter;
import anet.channel.strategy.StrategyResultParser;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 5: horse ride reports each strategy to StrategyCenter; StandardSpdySession authenticates, answers pings, closes after an unanswered one. */
@RunWith(RobolectricTestRunner.class)
public class HorseRideTest {

    @Before
    public void setUp() {
        SessionCenter.init(RuntimeEnvironment.getApplication(), "testKey");
    }

    @Test
    public void rideReportsEachStrategy() throws Exception {
        try (LocalServer server = new LocalServer()) {
            final int open = server.port();
            int closed = LocalServer.closedPort();
            // One IP with two aisles, the closed port listed first, and a serial horse ride with
            // no interval and two rounds. The order can therefore change only through the ride's
            // reports.
            StrategyCenter.getInstance().update(StrategyResultParser.parse(new JSONObject("{\"dns\":[{\"host\":\"hr.test\","
                    + "\"ips\":[\"127.0.0.1\"],\"aisles\":[{\"port\":" + closed + ",\"protocol\":\"http\"},{\"port\":" + open
                    + ",\"protocol\":\"http\"}],\"hrStrategy\":\"serial\",\"hrIntervalTime\":0,\"hrNum\":2}]}")));
            // Passes once the open port heads the list, which means the failed aisle was ranked
            // below the working one.
            assertTrue(LocalServer.await(new Callable<Boolean>() {
                public Boolean call() {
                    return StrategyCenter.getInstance().getConnStrategyListByHost("hr.test").get(0).getPort() == open;
                }
            }));
            // A positive last time shows that the ride ran and stamped its entry in the map.
            assertTrue(StrategyCenter.getInstance().getHRStrategyMap().get("hr.test").getLastHRTime() > 0);
        }
    }

    @Test
    public void spdySessionAuthenticatesAnswersPingsAndCarriesRequests() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.route("/hello", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    LocalServer.send(ex, 200, "hi".getBytes());
                }
            });
            FlowControlTest.strategy("spdy.test", server.port(), "spdy");
            Session s = SessionCenter.getInstance().getThrowsException("http://spdy.test/", 5000);
            // The spdy protocol given to the strategy must yield this session class, or the ping
            // below would exercise a different path.
            assertTrue(s instanceof StandardSpdySession);
            assertTrue(s.isAvailable());
            final CountDownLatch pong = new CountDownLatch(1);
            // The event type name is used as it stands; the latch opens on the first ping answer.
            s.registerEventcb(EventType.PIND_RECEIVE.getType(), new EventCb() {
                public void onEvent(Session session, EventType eventType, Event event) {
                    pong.countDown();
                }
            });
            s.ping(true);
            assertTrue(pong.await(10, TimeUnit.SECONDS));

            LocalServer.Cb cb = new LocalServer.Cb();
            // The request goes over the same session; Cb records the code and body and opens its
            // latch on fin or on an exception.
            s.request(new URL("http://spdy.test/hello"), Session.Method.GET, null, null, cb);
            assertTrue(cb.await());
            assertEquals(200, cb.code);
            assertEquals("hi", cb.data.toString());
        }
    }

    @Test
    public void spdySessionClosesAfterUnansweredPing() throws Exception {
        // a listening socket that takes the session's connection, then lets its backlog fill so that
        // the ping's connection is never answered
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final List<Socket> held = new ArrayList<Socket>();
        try {
            final CountDownLatch accepted = new CountDownLatch(1);
            // Accepts exactly one connection, the session's, and never calls accept again, so
            // later connections can only pile up in the backlog.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        held.add(listener.accept());
                        accepted.countDown();
                    } catch (IOException ignored) {
                    }
                }
            }).start();
            Application app = RuntimeEnvironment.getApplication();
            IPConnStrategy cs = IPConnStrategy.Factory.createIpStrategy("127.0.0.1",
                    new StrategyResultParser.Aisles(listener.getLocalPort(), "spdy"));
            // The instance initializer runs after the superclass constructor, so the 300 ms
            // timeout replaces whatever value that constructor set.
            StandardSpdySession s = new StandardSpdySession(app, new ConnInfo("ping.test", "ping", cs), ConnType.SPDY) {
                {
                    mPingTimeout = 300;
                }
            };
            final List<EventType> events = new ArrayList<EventType>();
            final CountDownLatch authed = new CountDownLatch(1);
            final CountDownLatch closed = new CountDownLatch(1);
            // The checks below need AUTH_SUCC, DISCONNECTED and DATA_TIMEOUT, so the callback is
            // registered with the wide mask 0xffff and records every type it hears.
            s.registerEventcb(0xffff, new EventCb() {
                public void onEvent(Session session, EventType eventType, Event event) {
                    events.add(eventType);
                    if (eventType == EventType.AUTH_SUCC) {
                        authed.countDown();
                    } else if (eventType == EventType.DISCONNECTED) {
                        closed.countDown();
                    }
                }
            });
            s.connect();
            // Authentication has to finish before the backlog is filled, otherwise the session's
            // own handshake could be starved.
            assertTrue(authed.await(10, TimeUnit.SECONDS));
            assertTrue(accepted.await(10, TimeUnit.SECONDS));
            // With a backlog of 1, three extra connects fill the queue. The 200 ms timeout bounds
            // each attempt, and failures are ignored because a full backlog may refuse or stall
            // them.
            for (int i = 0; i < 3; i++) {
                Socket filler = new Socket();
                // Each socket is added before it connects, so the finally block closes it even
                // when connect throws.
                held.add(filler);
                try {
                    filler.connect(new InetSocketAddress("127.0.0.1", listener.getLocalPort()), 200);
                } catch (IOException ignored) {
                }
            }
            s.ping(true);
            // With a 300 ms ping timeout, an unanswered ping should end in DISCONNECTED well
            // inside the 10 s wait.
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            assertTrue(events.contains(EventType.DATA_TIMEOUT));
            assertEquals(Session.Status.DISCONNECTED, s.getStatus());
        } finally {
            // Every held socket is closed, then the listener, whatever the outcome of the test.
            for (Socket h : held) {
                h.close();
            }
            listener.close();
        }
    }
}
