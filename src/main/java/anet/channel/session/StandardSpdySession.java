/*
 * Implements a TnetSpdySession variant that refuses custom frames and turns a ping into an
 * authentication check. While mIsAuth is set, a received ping reports AUTH_SUCC, and a receive
 * timeout with the ping still unanswered reports AUTH_FAIL. Without mIsAuth, pings fall back to
 * the parent's handling and timeouts report DATA_TIMEOUT. Both timeout paths then close the
 * session. auth() reports AUTH_SUCC right away without sending anything.
 */
package anet.channel.session;

import android.content.Context;

import anet.channel.Session;
import anet.channel.entity.ConnInfo;
import anet.channel.entity.ConnType;
import anet.channel.entity.EventType;
import anet.channel.util.ALog;

import org.android.spdy.SpdySession;

public class StandardSpdySession extends TnetSpdySession {

    private static String TAG = "StandardSpdySession";

    private boolean mIsAuth = false;

    public StandardSpdySession(Context context, ConnInfo conn, ConnType spdyType) {
        // The spdyType argument is ignored, and the connection type is taken from conn instead.
        super(context, conn, conn.getConnType());
    }

    @Override
    public void sendCustomFrame(int streamId, byte[] data, int type) {
        throw new RuntimeException("STD SPDY Session NOT support send cumstom frame");
    }

    @Override
    protected Runnable getRecvTimeOutRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (ALog.isPrintLog(ALog.LEVEL_D)) {
                    ALog.d(null, mSeq, "send msg time out! pingUnRcv:" + mHasUnrevPing);
                }

                // The unanswered-ping flag is read once, so the whole timeout decision uses a
                // single value.
                boolean pingUnRcv = mHasUnrevPing;

                try {
                    if (pingUnRcv) {
                        if(mIsAuth) {
                            notifyStatus(Session.Status.AUTH_FAIL, null);
                            // The flag is cleared so that a later timeout is not treated as an
                            // auth failure.
                            mIsAuth = false;
                        } else {
                            handleCallbacks(EventType.DATA_TIMEOUT, null);
                        }
                        if (mSessionMonitor != null) {
                            mSessionMonitor.closeReason = "ping time out";
                        }
                        close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void spdyPingRecvCallback(SpdySession spdySession, long uniqueId, Object sessionUserData) {
        ALog.d(null, mSeq, "isAuthPing", mIsAuth);
        if(mIsAuth) {
            notifyStatus(Session.Status.AUTH_SUCC, null);
            // Clearing mHasUnrevPing stops a pending timeout runnable from closing the session,
            // because that runnable checks the flag when it runs.
            mHasUnrevPing = false;
            mIsAuth = false;
        } else {
            // Pings that are not for authentication are handled by the parent class.
            super.spdyPingRecvCallback(spdySession, uniqueId, sessionUserData);
        }
    }

    @Override
    protected void auth() {
        notifyStatus(Session.Status.AUTH_SUCC, null);
    }
}
