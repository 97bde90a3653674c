/*
 * Finds or builds a connected Session for a URL's host. It works under a per-host lock, so
 * concurrent callers for the same host wait, then reuse the session the first caller pooled. When
 * SessionPool has no available session, it takes the host's strategies from StrategyCenter and
 * builds a session for each through HorseRide. It blocks in connect until an outcome event
 * arrives, and one deadline covers all the attempts. The winning session goes into SessionPool and
 * is removed when it disconnects, times out or fails auth. Each successful connect arms the
 * heartbeat alarm, and onPing keeps re-arming it while sessions remain.
 */
package anet.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.entity.EventType;
import anet.channel.heartbeat.HeartbeatManager;
import anet.channel.statist.SessionLifeCycleStatistic;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.StrategyCenter;
import anet.channel.util.ALog;

import java.net.ConnectException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands out a connected session for a URL's host: one from the pool, or a new one made from the
 * host's strategies, tried in turn until one connects.
 */
public class SessionCenter {
    private static final String TAG = "awcn.SessionCenter";

    /**
     * The events that end a connect attempt, 2|4|8|16 = 30. CONNECTED is left out because a
     * session must still pass auth, so connect keeps waiting after it.
     */
    private static final int CONNECT_EVENTS = EventType.AUTH_SUCC.getType() | EventType.AUTH_FAIL.getType()
            | EventType.CONNECT_FAIL.getType() | EventType.DISCONNECTED.getType();

    /**
     * Adds CONNECTED (1), giving 31, so the statistic also records the connected step.
     */
    private static final int STAT_EVENTS = CONNECT_EVENTS | EventType.CONNECTED.getType();

    private static final SessionCenter instance = new SessionCenter();

    /**
     * One lock object per host; entries are never removed, so a host keeps the same lock for the
     * life of the process.
     */
    private final ConcurrentHashMap<String, Object> hostLocks = new ConcurrentHashMap<String, Object>();

    public static SessionCenter getInstance() {
        return instance;
    }

    /**
     * Sets the context and app key that sessions run with.
     */
    public static void init(Context context, String appKey) {
        GlobalAppRuntimeInfo.setContext(context);
        GlobalAppRuntimeInfo.setAppKey(appKey);
    }

    public Session getThrowsException(String url, long timeoutMs)
            throws NoNetworkException, NoAvailStrategyException, TimeoutException, ConnectException {
        String host;
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {
            // A malformed URL is reported as a ConnectException.
            throw new ConnectException("bad url " + url);
        }
        // Checked before taking the lock, so a missing network fails at once instead of waiting
        // behind another caller.
        if (!isNetworkConnected()) {
            throw new NoNetworkException("no network");
        }
        // The deadline is fixed once and covers the wait for the lock and every attempt. For
        // example, with 5000 ms and a first attempt that takes 3000 ms, about 2000 ms are left for
        // the next.
        long deadline = System.currentTimeMillis() + timeoutMs;
        // putIfAbsent returns the existing lock, or null when this call's new object was stored;
        // the get then reads back whichever object won.
        Object lock = hostLocks.putIfAbsent(host, new Object());
        if (lock == null) {
            lock = hostLocks.get(host);
        }
        synchronized (lock) {
            List<Session> inUse = SessionPool.getInstance().getConnList(host);
            // A pooled session is reused only if it is AUTH_SUCC; sessions in other states are
            // skipped but stay in the pool.
            if (inUse != null) {
                for (Session s : inUse) {
                    if (s.isAvailable()) {
                        return s;
                    }
                }
            }
            List<IConnStrategy> strategies = StrategyCenter.getInstance().getConnStrategyListByHost(host);
            if (strategies == null || strategies.isEmpty()) {
                throw new NoAvailStrategyException("no strategy for " + host);
            }
            final SessionLifeCycleStatistic stat = new SessionLifeCycleStatistic(host);
            stat.rawStrategys = strategies;
            stat.startPolicyTime = System.currentTimeMillis();
            try {
                for (IConnStrategy cs : strategies) {
                    Session session = HorseRide.newSession(cs, host);
                    // A strategy that HorseRide cannot build is skipped and does not count as a
                    // retry.
                    if (session == null) {
                        continue;
                    }
                    long left = deadline - System.currentTimeMillis();
                    // Checked before each attempt; once time has run out the whole lookup ends,
                    // even if strategies remain.
                    if (left <= 0) {
                        throw new TimeoutException("connect " + host + " timeout");
                    }
                    stat.seq = session.mSeq;
                    stat.addOneLink(session);
                    // This statistics callback is never unregistered, so later events on the
                    // winning session keep reaching the record.
                    session.registerEventcb(STAT_EVENTS, new EventCb() {
                        @Override
                        public void onEvent(Session s, EventType eventType, Event event) {
                            stat.onEvent(s, eventType);
                        }
                    });
                    // connect may itself throw TimeoutException, and the catch below records that
                    // the same way as the deadline check.
                    if (connect(session, left)) {
                        stat.strategySuccess = true;
                        return session;
                    }
                    // Counts failed attempts; two failures followed by a success leaves 2.
                    stat.strategyRetryTimes++;
                }
                stat.emsg = SessionLifeCycleStatistic.CONN_FAILED_EXCPTION;
                throw new ConnectException("no strategy of " + host + " connected");
            } catch (TimeoutException e) {
                stat.emsg = SessionLifeCycleStatistic.TIMEOUT_EXCPTION;
                throw e;
            } finally {
                // Runs on every exit: success, ConnectException or TimeoutException, each after
                // any error message has been set.
                stat.commit();
            }
        }
    }

    /**
     * Pings every session in use.
     */
    public void onPing() {
        List<Session> sessions = SessionPool.getInstance().getAllSessions();
        for (Session s : sessions) {
            s.ping(true);
        }
        if (!sessions.isEmpty()) {
            // The alarm is re-armed only while sessions exist, so it lapses once the pool is
            // empty.
            armHeartbeat();
        }
    }

    /**
     * The heartbeat alarm fires once; it is set again while sessions are in use.
     */
    private static void armHeartbeat() {
        Context context = GlobalAppRuntimeInfo.getContext();
        if (context != null) {
            HeartbeatManager hb = HeartbeatManager.getInstance(context);
            hb.set(hb.getInterval() * 1000);
        }
    }

    private boolean connect(final Session session, long timeoutMs) throws TimeoutException {
        // A latch of one: the first outcome event wins, and the count check makes later events
        // no-ops.
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element arrays let the callback hand its result to this thread; countDown before
        // await returns makes the writes visible here.
        final EventType[] result = new EventType[1];
        final Event[] resultEvent = new Event[1];
        EventCb cb = new EventCb() {
            @Override
            public void onEvent(Session s, EventType eventType, Event event) {
                if (latch.getCount() > 0) {
                    result[0] = eventType;
                    resultEvent[0] = event;
                    latch.countDown();
                }
            }
        };
        session.registerEventcb(CONNECT_EVENTS, cb);
        // The callback is registered before connect, so an outcome raised synchronously inside
        // connect (HttpSession with no ip does this) is not missed.
        session.connect();
        try {
            // On timeout the callback is dropped before close, so the DISCONNECTED that close may
            // raise does not count as an outcome; close keeps the session from staying in a
            // connecting state.
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                session.unregisterEventcb(cb);
                session.close();
                throw new TimeoutException("connect " + session.getHost() + " timeout");
            }
        } catch (InterruptedException e) {
            // An interrupted wait closes the session and is reported as a timeout.
            session.close();
            throw new TimeoutException("interrupted");
        }
        session.unregisterEventcb(cb);
        EventType type = result[0];
        // StrategyCenter is told of every outcome, failed ones included, before the result is
        // checked.
        StrategyCenter.getInstance().applyConnEvent(session, type, resultEvent[0]);
        // Any outcome other than AUTH_SUCC (CONNECT_FAIL, AUTH_FAIL or DISCONNECTED) is a failed
        // attempt, and the caller's loop moves to the next strategy.
        if (type != EventType.AUTH_SUCC) {
            ALog.d("connect failed", session.mSeq, "session", session, "event", type);
            return false;
        }
        final String host = session.getHost();
        SessionPool.getInstance().add(host, session);
        armHeartbeat();
        // DATA_TIMEOUT (512) also removes the session from the pool, although it does not end a
        // connect.
        session.registerEventcb(EventType.DISCONNECTED.getType() | EventType.DATA_TIMEOUT.getType()
                | EventType.AUTH_FAIL.getType(), new EventCb() {
            @Override
            public void onEvent(Session s, EventType eventType, Event event) {
                SessionPool.getInstance().remove(host, s);
            }
        });
        return true;
    }

    /**
     * When no context is set, or the service query throws, the network is assumed to be up so that
     * the lookup proceeds.
     */
    private static boolean isNetworkConnected() {
        Context context = GlobalAppRuntimeInfo.getContext();
        if (context == null) {
            return true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return true;
        }
    }
}
