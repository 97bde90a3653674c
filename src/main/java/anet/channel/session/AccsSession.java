/*
 * Extends the SPDY session with an auth step and with custom frames sent under flow control. auth
 * sets AUTHING and sends a GET to AUTH_PATH with the URL-encoded app key. A 200 answer moves the
 * session to AUTH_SUCC; any other code or an error moves it to AUTH_FAIL, which are the outcomes
 * SessionCenter waits for. sendCustomFrame wraps the send in a Runnable and gives it to the CST
 * flow-control plugin when one is loaded; otherwise it runs the Runnable directly.
 */
package anet.channel.session;

import android.content.Context;

import anet.channel.AccsFrameCb;
import anet.channel.RequestCb;
import anet.channel.entity.ConnInfo;
import anet.channel.entity.Event;
import anet.channel.plugin.CSTFrameFlowCtrlPlugin;
import anet.channel.plugin.PluginConfig;
import anet.channel.plugin.PluginManager;
import anet.channel.util.ALog;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * A session to an ACCS host: a SPDY session that proves the app key before it is used, and sends
 * custom frames under flow control.
 */
public class AccsSession extends TnetSpdySession {
    /** path the app key is proved on */
    public static final String AUTH_PATH = "/accs/auth";

    private final String mAppKey;
    private final AccsFrameCb mFrameCb;

    public AccsSession(Context context, ConnInfo connInfo, String appKey, AccsFrameCb frameCb) {
        super(context, connInfo, connInfo.getConnType());
        this.mAppKey = appKey;
        this.mFrameCb = frameCb;
    }

    @Override
    protected void auth() {
        mStatus = Status.AUTHING;
        try {
            // A null app key is sent as an empty value. Encoding escapes reserved characters, so
            // "a b" becomes "a+b". The host is mHost, not the strategy's ip.
            URL url = new URL("http://" + mHost + AUTH_PATH + "?appkey="
                    + URLEncoder.encode(mAppKey == null ? "" : mAppKey, "utf-8"));
            submitStream(url, Method.GET, null, null, new RequestCb() {
                @Override
                public void onResponseCode(int code, Map<String, List<String>> headers) {
                    if (code == 200) {
                        notifyStatus(Status.AUTH_SUCC, null);
                    } else {
                        notifyStatus(Status.AUTH_FAIL, new Event(code, "auth refused"));
                    }
                }

                @Override
                public void onDataReceive(byte[] data, long length, boolean fin) {
                }

                @Override
                public void onException(int errorCode, String detail) {
                    // The AUTHING guard keeps an error that arrives after the response code has
                    // settled the status from raising a second outcome.
                    if (mStatus == Status.AUTHING) {
                        notifyStatus(Status.AUTH_FAIL, new Event(errorCode, detail));
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the URL or submitting becomes AUTH_FAIL with code -1
            // instead of leaving auth as an exception.
            notifyStatus(Status.AUTH_FAIL, new Event(-1, e.toString()));
        }
    }

    /**
     * Sends a custom frame unless flow control holds it back or refuses it; a refusal goes to the
     * session's frame callback.
     */
    @Override
    public void sendCustomFrame(final int dataId, final byte[] data, final int type) {
        Runnable send = new Runnable() {
            @Override
            public void run() {
                // Checked when the Runnable runs, not when it is queued, because flow control may
                // delay it until the session has gone. The frame callback is then told with
                // needRetry true.
                if (mSession == null || !isAvailable()) {
                    if (mFrameCb != null) {
                        mFrameCb.onException(dataId, -1, true, "session not available");
                    }
                    return;
                }
                // The length is 0 for a null payload.
                mSession.sendCustomControlFrame(dataId, type, 0, data == null ? 0 : data.length, data);
            }
        };
        CSTFrameFlowCtrlPlugin plugin = PluginManager.getInstance().getPlugin(PluginConfig.CST_FLOW_CONTROL);
        if (plugin == null) {
            send.run();
        } else {
            // With no frame callback set, a logging callback is passed so that refusals are still
            // recorded.
            plugin.handleFlowControl(dataId, null, mFrameCb != null ? mFrameCb : new AccsFrameCb() {
                @Override
                public void onException(int id, int errorCode, boolean needRetry, String detail) {
                    ALog.e("custom frame not sent", mSeq, "dataId", id, "errorCode", errorCode, "detail", detail);
                }
            }, send);
        }
    }
}
