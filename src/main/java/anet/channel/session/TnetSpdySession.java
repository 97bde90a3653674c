/*
 * Drives one tnet SPDY engine session on behalf of a Session. connect builds an authority from mIp
 * and mPort and asks SpdyAgent for a session, passing itself as the SessionCb; the engine's
 * callbacks then move the status to CONNECTED, CONNETFAIL or DISCONNECTED. Once connected, the
 * engine session is stored and the subclass's auth runs. Requests pass from sendRequest to
 * submitStream, and each stream gets a StreamCb that forwards the response code, data chunks and
 * non-zero close codes to the caller's RequestCb. A ping raises mHasUnrevPing and schedules a
 * check; an answer lowers the flag, and if it is still raised when the check runs, the session is
 * closed.
 */
package anet.channel.session;

import android.content.Context;

import anet.channel.RequestCb;
import anet.channel.Session;
import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnType;
import anet.channel.entity.ConnectedEvent;
import anet.channel.entity.Event;
import anet.channel.entity.EventType;
import anet.channel.plugin.CSTFrameFlowCtrlPlugin;
import anet.channel.plugin.PluginConfig;
import anet.channel.plugin.PluginManager;
import anet.channel.util.ALog;
import anet.channel.util.ThreadPoolExecutorFactory;
import anet.channel.util.Utils;

import org.android.spdy.RequestPriority;
import org.android.spdy.SessionCb;
import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdyDataProvider;
import org.android.spdy.SpdyRequest;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyVersion;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;
import org.android.spdy.SuperviseData;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A session over the tnet SPDY engine: one engine session to the strategy's ip and port, one
 * stream per request, pings with a time limit for their answer.
 */
public abstract class TnetSpdySession extends Session implements SessionCb {
    /**
     * Passed as both timeout arguments of every SpdyRequest built in submitStream.
     */
    private static final int REQUEST_TIMEOUT = 15000;

    /** ms a ping may wait for its answer */
    protected long mPingTimeout = 10000;

    /**
     * Set from createSession's return value and again in spdySessionConnectCB. Every method copies
     * it into a local first, so a single null check covers the whole use even if a callback
     * replaces it meanwhile.
     */
    protected SpdySession mSession;
    /**
     * Written by ping and by the ping-answer callback, and read on the scheduled executor's
     * thread, so it is volatile. There is one flag for all pings, not one per ping.
     */
    protected volatile boolean mHasUnrevPing = false;
    /**
     * Its closeReason is set by the ping timeout and by session failure before the status changes,
     * and close logs it.
     */
    protected final SessionMonitor mSessionMonitor = new SessionMonitor();

    public TnetSpdySession(Context context, ConnInfo connInfo, ConnType connType) {
        super(context, connInfo, connType);
    }

    @Override
    public void connect() {
        mStatus = Status.CONNECTING;
        String authority = (mConnType == ConnType.HTTPS ? "https://" : "http://") + mIp + ":" + mPort;
        try {
            // Whether the connection succeeds comes later, through spdySessionConnectCB or
            // spdySessionFailedError.
            mSession = SpdyAgent.getInstance(mContext, SpdyVersion.SPDY3, SpdySessionKind.NONE_SESSION)
                    .createSession(authority, mHost, mSeq, this);
        } catch (Exception e) {
            // An exception from creating the session is reported as a connect failure with code -1
            // and the exception's text.
            notifyStatus(Status.CONNETFAIL, new Event(-1, e.toString()));
        }
    }

    @Override
    public void close() {
        SpdySession s = mSession;
        if (s != null) {
            s.closeSession();
        }
        // This guard keeps a repeated close, or a close after the engine already reported
        // DISCONNECTED, from reporting it again. closeReason is null when nothing set it first.
        if (mStatus != Status.DISCONNECTED) {
            ALog.d("session closed", mSeq, "reason", mSessionMonitor.closeReason);
            notifyStatus(Status.DISCONNECTED, null);
        }
    }

    /**
     * Sends a ping; when no answer has come after mPingTimeout ms, getRecvTimeOutRunnable decides.
     */
    @Override
    public void ping(boolean force) {
        SpdySession s = mSession;
        // No ping is sent without an engine session or while the inherited isAvailable is false.
        if (s == null || !isAvailable()) {
            return;
        }
        try {
            // The flag is raised before submitPing, so an answer that comes back very fast clears
            // it instead of being overwritten afterwards.
            mHasUnrevPing = true;
            s.submitPing();
            handleCallbacks(EventType.PING_SEND, null);
            // Each ping schedules its own check, and every check reads the one shared flag.
            ThreadPoolExecutorFactory.getScheduledExecutor().schedule(getRecvTimeOutRunnable(), mPingTimeout,
                    TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            ALog.e("ping failed", mSeq, e);
        }
    }

    protected Runnable getRecvTimeOutRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // A flag still raised mPingTimeout ms after the ping means no answer was recorded.
                // The check reports DATA_TIMEOUT, records the reason and closes the session.
                if (mHasUnrevPing) {
                    handleCallbacks(EventType.DATA_TIMEOUT, null);
                    // The reason is set before close so that close's log shows it.
                    mSessionMonitor.closeReason = "ping time out";
                    close();
                }
            }
        };
    }

    /**
     * Proves the connection belongs to this client; ends in AUTH_SUCC or AUTH_FAIL.
     */
    protected abstract void auth();

    public abstract void sendCustomFrame(int dataId, byte[] data, int type);

    @Override
    protected void sendRequest(URL url, Method method, Map<String, String> headers, byte[] body,
                               final RequestCb cb) {
        // An unavailable session fails the request at once with code -1; the request is not
        // queued.
        if (!isAvailable()) {
            cb.onException(-1, "session not available");
            return;
        }
        submitStream(url, method, headers, body, cb);
    }

    /**
     * Opens a stream on the engine session, whatever the session's status.
     */
    protected void submitStream(URL url, Method method, Map<String, String> headers, byte[] body, RequestCb cb) {
        // Only the engine session is checked here, not mStatus.
        SpdySession s = mSession;
        if (s == null) {
            cb.onException(-1, "no session");
            return;
        }
        try {
            URL target = new URL(url.getProtocol(), mIp, mPort, url.getFile());
            // Only POST is sent as "POST"; any other Method goes out as "GET".
            SpdyRequest request = new SpdyRequest(target, method == Method.POST ? "POST" : "GET",
                    RequestPriority.DEFAULT_PRIORITY, REQUEST_TIMEOUT, REQUEST_TIMEOUT);
            request.setDomain(url.getHost());
            request.addHeaders(headers);
            // With no body there is no data provider. Each request gets its own StreamCb wrapping
            // the caller's callback.
            s.submitRequest(request, body == null ? null : new SpdyDataProvider(body), null, new StreamCb(cb));
            handleCallbacks(EventType.DATA_SEND, null);
        } catch (Exception e) {
            // A malformed URL or a failed submit reaches the caller as code -1 with the
            // exception's text.
            cb.onException(-1, e.toString());
        }
    }

    @Override
    public void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data) {
        // the engine may call back before createSession has returned
        mSession = session;
        // The connect time is 0 when the engine supplies no SuperviseConnectInfo.
        notifyStatus(Status.CONNECTED, new ConnectedEvent(data == null ? 0 : data.connectTime));
        // auth runs on the engine's callback thread, right after CONNECTED is reported.
        auth();
    }

    @Override
    public void spdyPingRecvCallback(SpdySession session, long uniqueId, Object sessionUserData) {
        // Clearing the flag turns any pending timeout check into a no-op.
        mHasUnrevPing = false;
        handleCallbacks(EventType.PIND_RECEIVE, null);
    }

    @Override
    public void spdySessionFailedError(SpdySession session, int error, Object sessionUserData) {
        mSessionMonitor.closeReason = "session failed " + error;
        // A failure while CONNECTING counts as a connect failure, and any later failure as a
        // disconnect. When the session is already DISCONNECTED, nothing is reported, though
        // closeReason is still overwritten.
        if (mStatus == Status.CONNECTING) {
            notifyStatus(Status.CONNETFAIL, new Event(error, "connect failed"));
        } else if (mStatus != Status.DISCONNECTED) {
            notifyStatus(Status.DISCONNECTED, new Event(error, "session failed"));
        }
    }

    @Override
    public void spdySessionCloseCallback(SpdySession session, Object sessionUserData, SuperviseConnectInfo connInfo,
                                         int error) {
        // This also fires after close or a failure has already reported DISCONNECTED; the guard
        // prevents a second report.
        if (mStatus != Status.DISCONNECTED) {
            notifyStatus(Status.DISCONNECTED, null);
        }
    }

    /**
     * A custom frame from the server may carry flow-control limits.
     */
    @Override
    public void spdyCustomControlFrameRecvCallback(SpdySession session, Object sessionUserData, int node, int type,
                                                   int flags, int length, byte[] data) {
        // Without the flow-control plugin, or with no payload, the frame is dropped; only the
        // payload bytes are handed to the plugin.
        CSTFrameFlowCtrlPlugin plugin = PluginManager.getInstance().getPlugin(PluginConfig.CST_FLOW_CONTROL);
        if (plugin != null && data != null) {
            plugin.parseCustomFrame(data);
        }
    }

    @Override
    public void spdyCustomControlFrameFailCallback(SpdySession session, Object sessionUserData, int frameId,
                                                   int error) {
        ALog.e("custom frame failed", mSeq, "frameId", frameId, "error", error);
    }

    @Override
    public void bioPingRecvCallback(SpdySession session, int pingId) {
    }

    @Override
    public byte[] getSSLMeta(SpdySession session) {
        // Reads and writes of SSL meta are both keyed by the engine session's domain, not by
        // mHost.
        return Utils.SecurityGuardGetSslTicket2(mContext, session.getDomain());
    }

    @Override
    public int putSSLMeta(SpdySession session, byte[] meta) {
        return Utils.SecurityGuardPutSslTicket2(mContext, session.getDomain(), meta);
    }

    /**
     * What is known of the session's end.
     */
    public static class SessionMonitor {
        /**
         * Null unless a ping timeout or a session failure set it.
         */
        public String closeReason;
    }

    /**
     * One per stream. It bridges the engine's stream callbacks to a single RequestCb and reports
     * received data as a session event.
     */
    private class StreamCb implements Spdycb {
        private final RequestCb cb;

        StreamCb(RequestCb cb) {
            this.cb = cb;
        }

        @Override
        public void spdyOnStreamResponse(SpdySession session, long streamId, Map<String, List<String>> headers,
                                         Object streamUserData) {
            // Stays -1 when there is no ":status" header or its first token is not a number; the
            // caller is still told the code.
            int code = -1;
            List<String> status = headers.get(":status");
            if (status != null && !status.isEmpty()) {
                try {
                    // Takes the text before the first space: "200 OK" gives 200, and "404" gives
                    // 404.
                    code = Integer.parseInt(status.get(0).split(" ")[0]);
                } catch (NumberFormatException ignored) {
                }
            }
            cb.onResponseCode(code, headers);
        }

        @Override
        public void spdyDataChunkRecvCB(SpdySession session, boolean fin, long streamId, byte[] data, int length,
                                        Object streamUserData) {
            // Every chunk reports DATA_RECEIVE before it is forwarded; fin marks the stream's last
            // chunk.
            handleCallbacks(EventType.DATA_RECEIVE, null);
            cb.onDataReceive(data, length, fin);
        }

        @Override
        public void spdyStreamCloseCallback(SpdySession session, long streamId, int statusCode, Object streamUserData,
                                            SuperviseData data) {
            // A zero status is taken as a normal end and sends nothing; a non-zero status becomes
            // onException, with that status as the code.
            if (statusCode != 0) {
                cb.onException(statusCode, "stream closed " + statusCode);
            }
        }
    }
}
