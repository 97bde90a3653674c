/*
 * Checks which statistics reach the TBS and AppMonitor stubs. A real GET through a session should
 * add exactly one connection event and one network event for its host. A RequestStatist committed
 * twice should record only once. Two failed policies on one SessionLifeCycleStatistic should leave
 * a single AppMonitor alarm carrying the first error code, plus one event. Counting starts at an
 * index taken before the test, because the event list is shared.
 */
package anet.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import anet.channel.entity.ConnType;
import anet.channel.statist.RequestStatist;
import anet.channel.statist.SessionLifeCycleStatistic;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.sun.net.httpserver.HttpExchange;
import com.taobao.statistic.TBS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/** Job 7: request and connection records go to UT once each; connection policy goes to AppMonitor's alarm. */
@RunWith(RobolectricTestRunner.class)
public class StatistTest {

    /** Events of the page and id that name the host as arg1 or arg2. */
    private static int count(List<Object[]> events, int from, String page, int eventId, String host) {
        // Each event is an array of page, event id, arg1, arg2 and more fields. For example,
        // {"Page_Network", 65111, "stat.test", ...} counts for host stat.test.
        int c = 0;
        for (int i = from; i < events.size(); i++) {
            Object[] e = events.get(i);
            if (page.equals(e[0]) && Integer.valueOf(eventId).equals(e[1]) && (host.equals(e[2]) || host.equals(e[3]))) {
                c++;
            }
        }
        return c;
    }

    @Test
    public void recordsAreCommittedOnce() throws Exception {
        SessionCenter.init(RuntimeEnvironment.getApplication(), "testKey");
        // Events from earlier tests stay in the list, so only those at or after this index are
        // counted.
        int before = TBS.Ext.getEvents().size();
        try (LocalServer server = new LocalServer()) {
            server.route("/stat", new LocalServer.Route() {
                public void handle(HttpExchange ex, byte[] body) throws IOException {
                    LocalServer.send(ex, 200, "ok".getBytes());
                }
            });
            FlowControlTest.strategy("stat.test", server.port(), "http");
            URL url = new URL("http://stat.test/stat");
            Session s = SessionCenter.getInstance().getThrowsException(url.toString(), 5000);
            LocalServer.Cb cb = new LocalServer.Cb();
            s.request(url, Session.Method.GET, null, null, cb);
            assertTrue(cb.await());
        }
        List<Object[]> events = TBS.Ext.getEvents();
        assertEquals(1, count(events, before, "AWCN_CONNECTS", 66001, "stat.test"));
        assertEquals(1, count(events, before, "Page_Network", 65111, "stat.test"));
        // Every network event from this run must name stat.test as arg1 and carry "1" in the field
        // after arg2.
        for (int i = before; i < events.size(); i++) {
            if (Integer.valueOf(65111).equals(events.get(i)[1])) {
                assertEquals("stat.test", events.get(i)[2]);
                assertEquals("1", events.get(i)[4]);
            }
        }

        RequestStatist statist = new RequestStatist("http://x.test/", "x.test", "127.0.0.1", 80, false, ConnType.HTTP);
        statist.commit();
        // A second commit of the same object must add nothing.
        statist.commit();
        assertEquals(1, count(TBS.Ext.getEvents(), before, "Page_Network", 65111, "x.test"));

        SessionLifeCycleStatistic policy = new SessionLifeCycleStatistic("stat.test");
        policy.commitOnePolicy("AWCN_CONNECT_FAIL", "stat.test", false, -20);
        // Only the first failure is expected to be kept: one alarm record with code -20, and one
        // AWCN_CONNECT_FAIL event.
        policy.commitOnePolicy("AWCN_CONNECT_FAIL", "stat.test", false, -2613);
        List<AppMonitor.Record> alarms = AppMonitor.getRecords("networkPrefer", "policy");
        assertEquals(1, alarms.size());
        assertEquals("fail", alarms.get(0).kind);
        assertEquals("-20", alarms.get(0).errorCode);
        assertEquals(1, count(TBS.Ext.getEvents(), before, "AWCN_CONNECT_FAIL", 66001, "stat.test"));
    }
}
