/*
 * Wires one request's SPDY stream callbacks and session events into a single result for the
 * repeater. Each attempt is marked by the user data passed to start(), and isCurrent drops
 * callbacks from older streams. A stream runs in order: spdyOnStreamResponse, then data chunks,
 * then spdyStreamCloseCallback. At close it chooses between redirect, retry and finish; retry()
 * and redirect() only clear per-attempt state here. A session failure may instead hand the request
 * to the listener's degrade path. The finished flag makes doFinish happen once, however close,
 * cancel and session failure interleave. Subclass hooks run after the statistics are updated.
 */
package anetwork.channel.anet;

import anet.channel.util.HttpUtil;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.bytes.ByteArray;
import anetwork.channel.entity.Repeater;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.statist.Statistics;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseData;

/**
 * Receives a SPDY stream's callbacks and its session's events for one request: keeps the
 * statistics, follows redirects, retries failed streams as the config allows, hands everything on
 * to the repeater, and on a session failure asks the listener to degrade (send another way)
 * before the request ends.
 */
public abstract class ACallback implements Spdycb, ISessionCallback {
    private static final String TAG = "ANet.ACallback";

    protected RequestConfig mConfig;
    protected Statistics mStatistcs;
    protected Repeater mForward;
    /**
     * Written by each response and cleared to 0 by resetAttempt, so it holds the stream of the
     * current attempt only.
     */
    protected volatile long mStreamId = 0;
    protected final Object mSessionLock = new Object();
    protected SpdySession mSession;
    protected long startReqTime;
    /**
     * Starts at -1; it becomes the parsed HTTP status, or a negative code from cancel, close or
     * session failure, and goes into the finish event.
     */
    protected volatile int statusCode = -1;
    protected int mTotalLength = 0;

    /**
     * compareAndSet in doFinish lets only the first caller report the end, even if a stream close
     * and a session failure arrive together.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private volatile boolean started = false;
    /**
     * Set from the listener's onDegrade answer in sessionFailed; when true, doFinish does not call
     * the listener, because the new send path ends the request.
     */
    private volatile boolean degraded = false;
    /**
     * True between accepting a redirect Location and the stream's close: body chunks are dropped
     * meanwhile, and the close then triggers redirect().
     */
    private volatile boolean redirecting = false;
    /**
     * User data of the attempt now in flight; callbacks whose user data differs are treated as
     * belonging to an earlier stream and ignored.
     */
    private volatile Object streamUserData;
    /**
     * One-based count of non-empty chunks in this attempt; 0 means nothing has arrived yet.
     */
    private int dataIndex = 0;
    /**
     * Body length from Content-Length, 0 when absent; it is passed on as the total with every
     * chunk.
     */
    private int contentLength = 0;
    /**
     * Only non-null while tracing is on, between the response headers and the final chunk.
     */
    private ByteArrayOutputStream traceStream;

    public String getSeqNo() {
        return mStatistcs == null ? null : mStatistcs.getSeqNo();
    }

    /** Called before each submit (first send, retry, redirect) with the stream's user data. */
    public void start(long requestId, Long streamUserData) {
        this.streamUserData = streamUserData;
        startReqTime = System.currentTimeMillis();
        // startReqTime resets on every attempt, but onStarted is counted once across all retries
        // and redirects.
        if (!started) {
            started = true;
            mStatistcs.onStarted();
        }
    }

    public void setSession(SpdySession session) {
        // The session is swapped under mSessionLock, so readers that take the same lock see a
        // complete reference.
        synchronized (mSessionLock) {
            mSession = session;
        }
    }

    /** The engine refused the request: handled as a failed session. */
    public void onSubmitRequestError() {
        // The code -1 is not one of the special cases in sessionFailed, so the request ends with
        // -11.
        sessionFailed(-1);
    }

    public void doCancel() {
        statusCode = -5;
        doFinish();
    }

    /** Ends the request once: statistics, then the listener (not after a degrade, which the new path ends). */
    public void doFinish() {
        // A second call, for example a close after a cancel, returns here without reporting again.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        DefaultFinishEvent event = new DefaultFinishEvent(statusCode, mStatistcs.getStatisticData());
        // After a degrade only the statistics may finish, and only when onDegrade says so;
        // mForward is not told.
        if (degraded) {
            if (mStatistcs.onDegrade()) {
                mStatistcs.onFinish(event, true);
            }
            return;
        }
        mStatistcs.onFinish(event, true);
        mForward.onFinish(event);
    }

    /**
     * Leaves finished, started, degraded and streamUserData alone, so a new attempt starts at
     * status -1 and chunk index 1 but keeps the request-wide state.
     */
    private void resetAttempt() {
        statusCode = -1;
        dataIndex = 0;
        mTotalLength = 0;
        contentLength = 0;
        mStreamId = 0;
    }

    public void retry() {
        resetAttempt();
    }

    public void redirect() {
        resetAttempt();
    }

    public abstract void onDataReceiveSize(int times, int length, int total, byte[] data);

    public abstract void onDataFinished();

    public abstract void onResponseCode(int code, Map<String, List<String>> headers);

    public abstract void onSessionFailed(int errCode);

    public abstract void onStreamCloseCallback(int statusCode);

    /**
     * A null on either side counts as a match. Example: after start(…, 7L), a callback carrying 6L
     * is dropped, while one carrying 7L or null goes through.
     */
    private boolean isCurrent(Object userData) {
        Object mine = streamUserData;
        return mine == null || userData == null || mine.equals(userData);
    }

    /** "200 OK" under ":status" gives 200; -1 when absent. */
    private static int parseStatus(Map<String, List<String>> headers) {
        String status = HttpUtil.getSingleHeaderFieldByKey(headers, ":status");
        if (status == null) {
            return -1;
        }
        try {
            // "200 OK" has its space at index 3, so "200" is parsed; "404" has no space and is
            // parsed whole; "abc" throws and gives -1.
            int sp = status.indexOf(' ');
            return Integer.parseInt(sp < 0 ? status.trim() : status.substring(0, sp));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void spdyOnStreamResponse(SpdySession session, long streamId, Map<String, List<String>> headers, Object userData) {
        if (!isCurrent(userData)) {
            return;
        }
        mStreamId = streamId;
        int code = parseStatus(headers);
        statusCode = code;
        mStatistcs.onResponseCode(code, headers);
        contentLength = ResponseHelper.parseBodyLength(headers);
        if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED && mConfig.getFollowRedirects() && mConfig.isAllowRedirect()) {
            String location = HttpUtil.getSingleHeaderFieldByKey(headers, "location");
            if (location != null) {
                try {
                    mConfig.setRedirectUrl(new URL(mConfig.getOrigUrl(), location));
                    // Returning here skips cookies, tracing and both onResponseCode calls, so the
                    // listener never sees the 3xx; a malformed Location falls through and the 3xx
                    // is delivered as is.
                    redirecting = true;
                    return;
                } catch (MalformedURLException e) {
                    TBSdkLog.w(TAG, getSeqNo(), "[spdyOnStreamResponse] bad location " + location);
                }
            }
        }
        // Cookies are filed under the original URL, whatever address the stream actually used.
        if (mConfig.isCookieEnabled() && mConfig.getOrigUrl() != null) {
            ResponseHelper.storeCookies(mConfig.getOrigUrl().toString(), headers, getSeqNo());
        }
        if (mStatistcs.isNeedTrace()) {
            mStatistcs.onTraceResponse(code, headers);
            traceStream = mStatistcs.createResponseTraceStream();
        }
        onResponseCode(code, headers);
        mForward.onResponseCode(code, headers);
    }

    @Override
    public void spdyDataChunkRecvCB(SpdySession session, boolean fin, long streamId, byte[] data, int length, Object userData) {
        // Chunks of a redirect response are discarded; they belong to neither the final body nor
        // the totals.
        if (!isCurrent(userData) || redirecting) {
            return;
        }
        // A chunk of length 0 that carries fin only closes the data; it does not count as a chunk.
        if (length > 0) {
            if (dataIndex == 0) {
                mStatistcs.onDataFirstReceived();
            }
            dataIndex++;
            mTotalLength += length;
            mStatistcs.traceResponseData(traceStream, data, length);
            onDataReceiveSize(dataIndex, length, contentLength, data);
            // data is wrapped without a copy; the repeater's toBytes copies it only when length is
            // shorter than the array.
            mForward.onDataReceiveSize(dataIndex, contentLength, new ByteArray(data, length));
        }
        if (fin) {
            mStatistcs.onDataFinished(mTotalLength);
            mStatistcs.concludeTraceResponse(traceStream);
            traceStream = null;
            onDataFinished();
        }
    }

    @Override
    public void spdyStreamCloseCallback(SpdySession session, long streamId, int code, Object userData, SuperviseData data) {
        if (!isCurrent(userData)) {
            return;
        }
        mStatistcs.onStatisticsDataReceived(data);
        mStatistcs.onStreamClosed(code);
        // Only a clean close (code 0) of a redirect response goes on to redirect; any other code
        // falls through to the retry checks.
        if (redirecting && code == 0) {
            redirecting = false;
            redirect();
            return;
        }
        // Cleared on every other path as well, so a failed redirect stream leaves no data muted
        // for the next attempt.
        redirecting = false;
        // Retries need a non-zero code other than -2005, a request not yet finished, and the
        // config's consent; otherwise the request ends here.
        if (code != 0 && code != -2005 && !finished.get() && mConfig.isAllowRetry()) {
            retry();
            return;
        }
        // -2005 ends with -5, the same code as a cancel, and any other non-zero close gives -9. A
        // clean close keeps the parsed HTTP status.
        if (code == -2005) {
            statusCode = -5;
        } else if (code != 0) {
            statusCode = -9;
        }
        // The end is reported before the subclass hook runs, so the hook sees finished already
        // set.
        doFinish();
        onStreamCloseCallback(code);
    }

    @Override
    public void onSessionCallback(ASessionCallbackParam param) {
        if (param == null || param.methodId == null) {
            return;
        }
        switch (param.methodId) {
            case SPDYSESSIONCONNECTCB:
                mStatistcs.onConnected();
                // The connect info may be missing; the connect itself is still counted.
                if (param.data != null) {
                    mStatistcs.onSessionConnected(param.data.connectTime);
                }
                break;
            case SPDYSESSIONFAILEDERROR:
                sessionFailed(param.error);
                break;
            default:
                break;
        }
    }

    private void sessionFailed(int error) {
        // Once the request has ended, a late session failure changes nothing, neither the
        // statistics nor the degrade request.
        if (finished.get()) {
            return;
        }
        TBSdkLog.i(TAG, getSeqNo(), "[sessionFailed] error=" + error);
        mStatistcs.onSessionClosed(String.valueOf(error));
        // The listener's answer decides, in doFinish, whether this path reports the end or leaves
        // it to the degraded send.
        degraded = mForward.onDegrade(error, mConfig.getHost(), mConfig.getHostIp(), Integer.parseInt(mConfig.getPort()));
        // -3500 maps to -13, -2005 to -5, and every other error to -11.
        statusCode = error == -3500 ? -13 : error == -2005 ? -5 : -11;
        doFinish();
        onSessionFailed(error);
    }
}
