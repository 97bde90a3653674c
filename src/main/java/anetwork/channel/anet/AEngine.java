/*
 * Runs each network request on a background thread over a SPDY session and reports its progress to
 * an AsyncResult. sendSocket builds a Runnable and submits it to a non-blocking pool, so the
 * caller gets the same AsyncResult back at once and later reads the outcome from it. Inside the
 * Runnable the request, headers and body are built from the RequestConfig, the result is started,
 * and the request is submitted together with the result and a session callback. The session
 * returned by the submit is then stored on the result and offered to SessionAliveKeeper under the
 * config's host and SSL flag.
 */
package anetwork.channel.anet;

import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.session.SessionAliveKeeper;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsUtil;
import anetwork.channel.util.ThreadPoolExecutorFactory;

import java.net.URL;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.RequestPriority;
import org.android.spdy.SessionCb;
import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdyDataProvider;
import org.android.spdy.SpdyRequest;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyVersion;

/**
 * Powered by SpdyProtocol Engine.
 */
public class AEngine {
    private static final String TAG = "ANet.AEngine";

    /**
     * Delegates to the two-argument sendSocket, so each request sent this way gets a fresh
     * ASessionCallbackDispatcher for session-level events.
     */
    public static AsyncResult send(RequestConfig config, AsyncResult result) {

        return sendSocket(config, result);
    }

    /**
     * Returns the result it was given; the request itself runs later on the pool thread, and
     * success or failure reaches the caller only through callbacks on that result.
     */
    public static AsyncResult sendSocket(final RequestConfig config, final AsyncResult result, final SessionCb sessionCallback) {
        final String seqNo = result.mStatistcs.getSeqNo();

        Runnable submitHttpRequestRunnable = new Runnable() {

            @Override
            public void run() {
                TBSdkLog.i(TAG, seqNo, "[sendSocket]");

                // Uses a SPDY3 agent bound to the SDK's application context with
                // SpdySessionKind.NONE_SESSION.
                SpdyAgent agent = SpdyAgent.getInstance(NetworkSdkSetting.context, SpdyVersion.SPDY3, SpdySessionKind.NONE_SESSION);

                // The current time in milliseconds serves both as the request id passed to
                // result.start and as the stream user data passed to submitRequest, so the two
                // values are equal.
                long requestId = System.currentTimeMillis();
                Long streamUserData = requestId;
                // Any method other than the exact string "POST" is sent as GET; for example "post"
                // or "PUT" in the config both go out as GET.
                String method = "GET";
                if ("POST".equals(config.getMethod())) {
                    method = "POST";
                }

                // A resolved IP URL, when the config has one, takes priority over the original
                // URL; the host is still set as the request's domain.
                URL url = config.getIpUrl();
                if (url == null) {
                    url = config.getOrigUrl();
                }

                SpdyRequest request = new SpdyRequest(url, method, RequestPriority.DEFAULT_PRIORITY, config.getReadTimeout(), config.getConnectTimeout());
                request.setDomain(config.getHost());

                Map<String, String> headers = ResponseHelper.headerListToMap(config.getHeaders());
                request.addHeaders(headers);

                byte[] data = config.getRequestBody();

                SpdyDataProvider provider = new SpdyDataProvider(data);
                SpdySession session = null;
                try {
                    if (result != null) {
                        // The result is started before submitRequest so that it already holds the
                        // request id and start data when the first stream callbacks arrive.
                        result.start(requestId, streamUserData);
                        if (result.mStatistcs.isNeedTrace()) {
                            result.mStatistcs.onTraceRequest(config);
                        }
                    }
                    // The result is passed as the stream callback, and the connection type comes
                    // from the config's strategy. If this call throws, session stays null.
                    session = agent.submitRequest(request, provider, new Object(), streamUserData, result, sessionCallback, config.getSslContext(result), config.getConnStrategy().getConnType().getTnetConType());
                } catch (Throwable e) {
                    TBSdkLog.w(TAG, seqNo, "[sendSocket]SpdyEngine.submitRequest() error ", e);
                    // A submit failure is recorded as a network exception with the inner SPDY
                    // exception type and the host, and the result is then failed as a refused
                    // submit.
                    Map<String, String> args = StatisticsUtil.getArgsMap("Spdy SubmitRequest Error.", e, config);
                    if (args != null) {
                        args.put("resultCode", String.valueOf(StatisticsUtil.TYPE_SPDY_INNER_EXCEPTION));
                        args.put("host", config.getHost());
                        args.put("exceptionType", "rt");
                        Statistics.commitNetworkException(args);
                    }
                    if (request != null) {
                        result.onSubmitRequestError();
                    }
                }

                if (result != null) {
                    // This also runs after a failed submit, in which case the result receives a
                    // null session.
                    result.setSession(session);
                }

                // The session is offered to SessionAliveKeeper keyed by host and SSL flag, even
                // when it is null.
                SessionAliveKeeper.tryPutSession(config.getHost(), config.isSsl(), session);

                // The request dump is built only when debug logging is on. The body is decoded
                // with the platform default charset, and any error while logging is swallowed.
                if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                    try {
                        StringBuilder sb = new StringBuilder("[sendSocket]");
                        sb.append("**************SPDY-START*******************").append("\n");
                        sb.append("REQUEST_URL:" + url).append("\n");
                        sb.append("REQUEST_CONNECTTIMEOUT:" + config.getConnectTimeout()).append("\n");
                        sb.append("REQUEST_READTIMEOUT:" + config.getReadTimeout()).append("\n");
                        sb.append("REQUEST_METHOD:" + method).append("\n");
                        sb.append("REQUEST_HEADER:" + headers).append("\n");
                        sb.append("REQUEST_BODY:" + (data == null ? "" : new String(data))).append("\n");
                        sb.append("REQUEST_SSLMODE:" + config.isSsl()).append("\n");
                        sb.append("FINISH THREAD NAME: " + Thread.currentThread().getName() + " session :" + session).append("\n");
                        sb.append("****************SPDY-END*****************");
                        TBSdkLog.d(TAG, seqNo, sb.toString());
                    } catch (Throwable tt) {
                    }
                }
            }
        };
        // If the pool rejects the task, the error is logged and result fails as a refused submit.
        try {
            ThreadPoolExecutorFactory.getNonBlockingThreadPoolExecutor().submit(submitHttpRequestRunnable);
        } catch (Exception e) {
            TBSdkLog.e(TAG, seqNo, "[sendSocket]submit spdy request error ---" + e.toString());
            if (result != null) {
                result.onSubmitRequestError();
            }
        }
        // Returned right away, before the Runnable has necessarily run.
        return result;
    }

    /**
     * Convenience overload that supplies a new ASessionCallbackDispatcher; retry and redirect in
     * AsyncResult resend through this form.
     */
    public static AsyncResult sendSocket(final RequestConfig config, final AsyncResult result) {
        return sendSocket(config, result, new ASessionCallbackDispatcher());
    }
}
