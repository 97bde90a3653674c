/*
 * Base class for one connection to one host. It copies the host, ip, port and seq from a ConnInfo
 * once, at construction. Subclasses implement connect, close and sendRequest, and they report
 * progress through notifyStatus. notifyStatus sets mStatus and passes the matching EventType to
 * the callbacks registered by bit mask. request wraps the caller's RequestCb in layers before
 * sendRequest runs: statistics innermost, then fail-over, then flow control outermost. The
 * flow-control hook therefore sees each answer first and the caller sees it last.
 */
package anet.channel;

import android.content.Context;

import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnType;
import anet.channel.entity.Event;
import anet.channel.entity.EventCb;
import anet.channel.entity.EventType;
import anet.channel.plugin.FailOverPlugin;
import anet.channel.plugin.PluginConfig;
import anet.channel.plugin.PluginManager;
import anet.channel.plugin.STDFrameFlowCtrlPlugin;
import anet.channel.statist.RequestStatist;
import anet.channel.util.ALog;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One connection to a host. Callbacks are registered for a set of event types (a bit mask) and
 * are told of each matching event.
 */
public abstract class Session {

    public enum Method {
        GET, POST
    }

    public enum Status {
        CONNECTED, CONNECTING, CONNETFAIL, AUTHING, AUTH_SUCC, AUTH_FAIL, DISCONNECTED
    }

    protected final Context mContext;
    protected final ConnInfo mConnInfo;
    protected final String mHost;
    protected final String mIp;
    protected final int mPort;
    protected final ConnType mConnType;
    public String mSeq;
    /**
     * Volatile so that threads reading isAvailable see changes made on worker threads; a new
     * session starts DISCONNECTED.
     */
    protected volatile Status mStatus = Status.DISCONNECTED;
    protected boolean mIsHorseRide;

    /**
     * Maps each callback to the OR of every mask it was registered with. The insertion order is
     * the order in which handleCallbacks calls them. Every access holds this map's own monitor.
     */
    private final Map<EventCb, Integer> mEventCbs = new LinkedHashMap<EventCb, Integer>();

    public Session(Context context, ConnInfo connInfo, ConnType connType) {
        this.mContext = context;
        this.mConnInfo = connInfo;
        this.mHost = connInfo.getHost();
        this.mIp = connInfo.getIp();
        this.mPort = connInfo.getPort();
        this.mConnType = connType;
        this.mSeq = connInfo.getSeq();
    }

    public String getHost() {
        return mHost;
    }

    public String getIp() {
        return mIp;
    }

    public int getPort() {
        return mPort;
    }

    public ConnType getConnType() {
        return mConnType;
    }

    public ConnInfo getConnInfo() {
        return mConnInfo;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * CONNECTED alone is not enough; only a session that has also passed auth counts, so
     * SessionCenter never hands out one that is half set up.
     */
    public boolean isAvailable() {
        return mStatus == Status.AUTH_SUCC;
    }

    public void setIsHorseRide(boolean isHorseRide) {
        this.mIsHorseRide = isHorseRide;
    }

    /**
     * Identity comparison; two sessions with the same host, ip and port are still different
     * sessions.
     */
    public boolean sameSession(Session other) {
        return other == this;
    }

    public abstract void connect();

    public abstract void close();

    /**
     * Checks the connection is still alive; a session that can't tell does nothing.
     */
    public void ping(boolean force) {
    }

    /**
     * Sends one request; the answer, or the failure, goes to cb. The fail-over plugin counts the
     * answers, and the flow-control plugin may hold the request back, delay it or refuse it.
     */
    public void request(final URL url, final Method method, final Map<String, String> headers, final byte[] body,
                        RequestCb cb) {
        // Each call gets its own statistics record. The timer starts here, so the times it records
        // include any delay that flow control adds.
        cb = statistCb(url, cb);
        PluginManager plugins = PluginManager.getInstance();
        FailOverPlugin failOver = plugins.getPlugin(PluginConfig.FAIL_OVER);
        if (failOver != null) {
            // Fail-over keys its counts by the session's host and falls back to the URL's host
            // when the session has none.
            cb = failOver.hook(cb, mHost != null ? mHost : url.getHost());
        }
        STDFrameFlowCtrlPlugin flowCtrl = plugins.getPlugin(PluginConfig.STD_FLOW_CONTROL);
        // With no flow-control plugin loaded, the request goes straight to sendRequest.
        if (flowCtrl == null) {
            sendRequest(url, method, headers, body, cb);
            return;
        }
        // The hooked callback is captured so that the Runnable, whenever the plugin chooses to run
        // it, sends with the same wrapped callback the plugin sees.
        final RequestCb hooked = flowCtrl.hookCb(url, cb);
        flowCtrl.handleFlowControl(url, hooked, new Runnable() {
            @Override
            public void run() {
                sendRequest(url, method, headers, body, hooked);
            }
        });
    }

    /**
     * Keeps the request's record and commits it once the request has ended.
     */
    private RequestCb statistCb(URL url, final RequestCb cb) {
        // The record is stamped with the session's ip, port and type, not with the URL's.
        final RequestStatist statist = new RequestStatist(url.toString(), url.getHost(), mIp, mPort, false, mConnType);
        final long start = System.currentTimeMillis();
        return new RequestCb() {
            // A running total across all chunks; for example, chunks of 8192 and 100 bytes leave
            // 8292 when fin arrives.
            private long received;

            @Override
            public void onResponseCode(int code, Map<String, List<String>> headers) {
                statist.firstDataTime = String.valueOf(System.currentTimeMillis() - start);
                // 2xx and 3xx count as success; for example, 304 succeeds and 404 fails.
                if (code >= 200 && code < 400) {
                    statist.onSucc();
                } else {
                    statist.onFail();
                }
                cb.onResponseCode(code, headers);
            }

            @Override
            public void onDataReceive(byte[] data, long length, boolean fin) {
                received += length;
                // The record is completed and committed at the fin chunk, before the caller's
                // callback runs for it.
                if (fin) {
                    statist.recDataSize = String.valueOf(received);
                    statist.oneWayTime = String.valueOf(System.currentTimeMillis() - start);
                    statist.commit();
                }
                cb.onDataReceive(data, length, fin);
            }

            @Override
            public void onException(int errorCode, String detail) {
                statist.onFail();
                statist.oneWayTime = String.valueOf(System.currentTimeMillis() - start);
                statist.commit();
                cb.onException(errorCode, detail);
            }
        };
    }

    protected abstract void sendRequest(URL url, Method method, Map<String, String> headers, byte[] body,
                                        RequestCb cb);

    /**
     * A null callback is ignored. Registering again ORs the masks: registering 4 and then 8 leaves
     * 12, so a mask only widens. Only unregisterEventcb drops bits, and it drops all of them.
     */
    public void registerEventcb(int eventMask, EventCb cb) {
        if (cb == null) {
            return;
        }
        synchronized (mEventCbs) {
            Integer old = mEventCbs.get(cb);
            mEventCbs.put(cb, old == null ? eventMask : (old | eventMask));
        }
    }

    public void unregisterEventcb(EventCb cb) {
        synchronized (mEventCbs) {
            mEventCbs.remove(cb);
        }
    }

    /**
     * Tells every callback registered for this event type.
     */
    protected void handleCallbacks(EventType eventType, Event event) {
        // Callbacks run on a copy, outside the lock, so they can register or unregister (as
        // SessionCenter's do) without a ConcurrentModificationException and without holding the
        // lock.
        Map<EventCb, Integer> copy;
        synchronized (mEventCbs) {
            copy = new LinkedHashMap<EventCb, Integer>(mEventCbs);
        }
        for (Map.Entry<EventCb, Integer> e : copy.entrySet()) {
            // A bit test. For example, a mask of 30 receives AUTH_SUCC, because 30 & 4 = 4, but
            // not CONNECTED, because 30 & 1 = 0.
            if ((e.getValue() & eventType.getType()) != 0) {
                try {
                    e.getKey().onEvent(this, eventType, event);
                } catch (Exception ex) {
                    ALog.e("event callback failed", mSeq, ex);
                }
            }
        }
    }

    /**
     * Moves to a new status and raises the event that goes with it.
     */
    protected void notifyStatus(Status status, Event event) {
        ALog.d("notifyStatus", mSeq, "status", status);
        // The status is set before any callback runs, so a callback that reads getStatus or
        // isAvailable already sees the new state.
        mStatus = status;
        switch (status) {
            case CONNECTED:
                handleCallbacks(EventType.CONNECTED, event);
                break;
            case CONNETFAIL:
                handleCallbacks(EventType.CONNECT_FAIL, event);
                break;
            case AUTH_SUCC:
                handleCallbacks(EventType.AUTH_SUCC, event);
                break;
            case AUTH_FAIL:
                handleCallbacks(EventType.AUTH_FAIL, event);
                break;
            case DISCONNECTED:
                handleCallbacks(EventType.DISCONNECTED, event);
                break;
            // CONNECTING and AUTHING raise no event.
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mSeq + " " + mHost + " " + mIp + ":" + mPort + " " + mConnType
                + " " + mStatus + "}";
    }
}
