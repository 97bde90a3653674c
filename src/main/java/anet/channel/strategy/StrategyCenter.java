/*
 * Keeps each host's connection strategies and race settings in two concurrent maps. update fills
 * them from a parsed dispatch answer, which comes from a caller or from forceRefreshStrategy on
 * the send executor. getConnStrategyListByHost reads them behind a mock plugin and ahead of local
 * DNS. applyConnEvent feeds connection results back by changing failCount on the IPConnStrategy
 * objects in place, which reorders later lookups, and may pass the event to a fail-over plugin.
 * update replaces a host's list whole, so fail counts start over at zero, while lastHRTime carries
 * over, and any update that brings race settings starts HorseRide.serialRide.
 */
package anet.channel.strategy;

import anet.channel.HorseRide;
import anet.channel.Session;
import anet.channel.entity.Event;
import anet.channel.entity.EventType;
import anet.channel.entity.HorseRideEvent;
import anet.channel.plugin.FailOverPlugin;
import anet.channel.plugin.LocalDnsPlugin;
import anet.channel.plugin.MockStrategyPlugin;
import anet.channel.plugin.PluginConfig;
import anet.channel.plugin.PluginManager;
import anet.channel.util.ALog;
import anet.channel.util.HttpUtil;
import anet.channel.util.ThreadPoolExecutorFactory;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection strategies of each host, as the dispatch (HTTP-DNS) server gave them, with what
 * connecting with them has shown since.
 */
public class StrategyCenter {
    private static final String TAG = "awcn.StrategyCenter";

    private static final StrategyCenter instance = new StrategyCenter();

    /**
     * Lists are replaced, never edited, so a reader sees either the old list or the new one.
     */
    private final Map<String, StrategyList> strategyMap = new ConcurrentHashMap<String, StrategyList>();
    /**
     * Holds only hosts whose dispatch answer carried an hrStrategy.
     */
    private final Map<String, HRStrategy> hrStrategyMap = new ConcurrentHashMap<String, HRStrategy>();

    /** "host:port" of the dispatch server */
    private volatile String dispatchServer;

    public static StrategyCenter getInstance() {
        return instance;
    }

    /**
     * Until this is set, forceRefreshStrategy does nothing.
     */
    public void setDispatchServer(String hostAndPort) {
        this.dispatchServer = hostAndPort;
    }

    public Map<String, IHRStrategy> getHRStrategyMap() {
        // The map is a copy, but the HRStrategy objects are shared, so later lastHRTime stamps
        // still show through it.
        return new HashMap<String, IHRStrategy>(hrStrategyMap);
    }

    /**
     * Mocked strategies first; then the known ones, usable ones ahead of failed ones; for an ACCS
     * host with none, what local DNS finds.
     */
    public List<IConnStrategy> getConnStrategyListByHost(String host) {
        PluginManager plugins = PluginManager.getInstance();
        // A non-empty mocked list wins outright; an empty one falls through to the known
        // strategies.
        MockStrategyPlugin mock = plugins.getPlugin(PluginConfig.MOCK_STRATEGY);
        if (mock != null) {
            List<IConnStrategy> mocked = mock.queryStrategyList(host);
            if (!mocked.isEmpty()) {
                return mocked;
            }
        }
        // A host with an empty list is treated the same as an unknown host.
        StrategyList list = strategyMap.get(host);
        if (list != null && !list.strategies.isEmpty()) {
            // For example, [A fail 0, B fail 2, C fail 0] comes back as [A, C, B].
            return list.getOrdered();
        }
        // Local DNS is asked for any host without known strategies whenever that plugin is
        // present, and its result is copied into a new list.
        LocalDnsPlugin localDns = plugins.getPlugin(PluginConfig.LOCAL_DNS);
        if (localDns != null) {
            return new ArrayList<IConnStrategy>(localDns.afterCall(host));
        }
        // The method never returns null; a host with no source at all gets an empty list.
        return new ArrayList<IConnStrategy>();
    }

    /**
     * Records what a connection with a strategy showed.
     */
    public void applyConnEvent(Session session, EventType eventType, Event event) {
        // Events with no session, type or ConnInfo are ignored.
        if (session == null || eventType == null || session.getConnInfo() == null) {
            return;
        }
        IConnStrategy cs = session.getConnInfo().getConnStrategy();
        String host = session.getHost();
        ALog.d("applyConnEvent", session.mSeq, "host", host, "strategy", cs, "event", eventType, "detail", event);
        // Race results return early, so the fail-over plugin never sees them.
        if (eventType == EventType.HORSE_RIDE) {
            HRStrategy hr = hrStrategyMap.get(host);
            if (hr != null) {
                // The race time is stamped on every race event, whether it succeeded, failed or
                // carried no HorseRideEvent.
                hr.lastHRTime = System.currentTimeMillis();
            }
            if (cs instanceof IPConnStrategy && event instanceof HorseRideEvent) {
                HorseRideEvent e = (HorseRideEvent) event;
                IPConnStrategy ip = (IPConnStrategy) cs;
                // Success resets the count and records the round-trip time (failCount 2 becomes
                // 0), while failure adds one.
                if (e.success) {
                    ip.failCount = 0;
                    ip.lastRt = e.rt;
                } else {
                    ip.failCount++;
                }
            }
            return;
        }
        // Only AUTH_SUCC, CONNECT_FAIL and AUTH_FAIL change the count; every other event leaves it
        // as it is.
        if (cs instanceof IPConnStrategy) {
            if (eventType == EventType.AUTH_SUCC) {
                ((IPConnStrategy) cs).failCount = 0;
            } else if (eventType == EventType.CONNECT_FAIL || eventType == EventType.AUTH_FAIL) {
                ((IPConnStrategy) cs).failCount++;
            }
        }
        // The plugin sees the whole list after the count changed; a host with no list skips it.
        StrategyList list = strategyMap.get(host);
        FailOverPlugin failOver = PluginManager.getInstance().getPlugin(PluginConfig.FAIL_OVER);
        if (failOver != null && list != null) {
            failOver.afterCall(list, new EventTarget(host), eventType);
        }
    }

    /**
     * Asks the dispatch server for the host's strategies again, in the background.
     */
    public void forceRefreshStrategy(final String host) {
        // Read once, so the task uses the server that was set when the call was made.
        final String server = dispatchServer;
        if (host == null || server == null) {
            return;
        }
        // Runs off the caller's thread; any result takes effect only through update.
        ThreadPoolExecutorFactory.getSendScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The host is URL-encoded, so "a b" is sent as "a+b".
                    URL url = new URL("http://" + server + "/amdc/mobileDispatch?domain="
                            + URLEncoder.encode(host, "utf-8"));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // A non-200 answer ends the task with the existing strategies left in place.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        ALog.e("dispatch failed", null, "host", host, "code", conn.getResponseCode());
                        return;
                    }
                    byte[] answer = HttpUtil.readAll(conn.getInputStream());
                    // A body missing "dns", a "host" or an aisle's port or protocol makes parse
                    // throw; the catch below then leaves the maps unchanged.
                    update(StrategyResultParser.parse(new JSONObject(new String(answer, "utf-8"))));
                } catch (Exception e) {
                    ALog.e("dispatch failed", null, e, "host", host);
                } finally {
                    if (conn != null) {
                        // Runs on every path after the connection was opened, including errors and
                        // the non-200 return.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Takes the strategies of each host in the answer; then races the hosts that ask for it.
     */
    public void update(StrategyResultParser.HttpDnsResponse response) {
        // A null answer or one without a dns array changes nothing.
        if (response == null || response.dnsInfo == null) {
            return;
        }
        boolean ride = false;
        for (StrategyResultParser.DnsInfo info : response.dnsInfo) {
            List<IPConnStrategy> list = new ArrayList<IPConnStrategy>();
            for (String ip : info.ips) {
                for (StrategyResultParser.Aisles aisles : info.aisleses) {
                    IPConnStrategy s = IPConnStrategy.Factory.createIpStrategy(ip, aisles);
                    if (s != null) {
                        list.add(s);
                    }
                }
            }
            // The list is replaced even when it is empty, which sends later lookups on to local
            // DNS.
            strategyMap.put(info.host, new StrategyList(list));
            // A host without hrStrategy keeps its previous HRStrategy entry untouched.
            if (info.hrStrategy != null) {
                HRStrategy old = hrStrategyMap.get(info.host);
                HRStrategy hr = new HRStrategy(info.hrStrategy, info.hrIntervalTime, info.hrNum);
                // Carrying over lastHRTime keeps new settings from resetting the race interval; a
                // new host starts at 0.
                hr.lastHRTime = old == null ? 0 : old.lastHRTime;
                hrStrategyMap.put(info.host, hr);
                ride = true;
            }
        }
        // serialRide runs once per update, after every host has been stored.
        if (ride) {
            HorseRide.serialRide();
        }
    }

    static class StrategyList implements IStrategyList {
        final List<IPConnStrategy> strategies;

        StrategyList(List<IPConnStrategy> strategies) {
            // The list is fixed once built; only each strategy's failCount changes.
            this.strategies = Collections.unmodifiableList(strategies);
        }

        @Override
        public boolean isAllUnavailable() {
            // An empty list counts as all unavailable.
            for (IPConnStrategy s : strategies) {
                if (s.isAvailable()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Two passes keep the dispatch order within the usable group and within the failed group.
         */
        List<IConnStrategy> getOrdered() {
            List<IConnStrategy> ordered = new ArrayList<IConnStrategy>();
            for (IPConnStrategy s : strategies) {
                if (s.isAvailable()) {
                    ordered.add(s);
                }
            }
            for (IPConnStrategy s : strategies) {
                if (!s.isAvailable()) {
                    ordered.add(s);
                }
            }
            return ordered;
        }
    }

    static class HRStrategy implements IHRStrategy {
        final String mode;
        final long interval;
        final int num;
        /**
         * Written by applyConnEvent and update and read through the shared map copies, so it is
         * volatile.
         */
        volatile long lastHRTime;

        HRStrategy(String mode, long interval, int num) {
            this.mode = mode;
            this.interval = interval;
            this.num = num;
        }

        @Override
        public String getHRStrategy() {
            return mode;
        }

        @Override
        public long getLastHRTime() {
            return lastHRTime;
        }

        @Override
        public long getHRInterval() {
            return interval;
        }

        @Override
        public int getHrNum() {
            return num;
        }
    }
}
