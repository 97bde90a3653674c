/*
 * Receives session-level SPDY events and passes them on to every stream that shares the affected
 * session. For ping receipts, connects and session failures, the event arguments are packed into
 * an ASessionCallbackParam tagged with a MethodID and handed to dispatcherCallBack. That method
 * notifies each stream callback on the session that implements ISessionCallback. SSL session
 * tickets are read and written through Utils by the session's domain, using the global app
 * context. Custom control frames, BIO pings and frame failures are ignored, and a session close is
 * only logged.
 */
package anetwork.channel.anet;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.util.Utils;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SessionCb;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStreamContext;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;

public class ASessionCallbackDispatcher implements SessionCb{
    private static final String TAG = "ANet.ASessionCallbackDispatcher";


    @Override
    public void spdyPingRecvCallback(SpdySession session, long unique_id, Object sessionUserData) {
        if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
            TBSdkLog.d(TAG, "[spdyPingRecvCallback]"+session);
        }

        // Only the fields that belong to this event are filled; a receiving stream callback tells
        // events apart by methodId.
        ASessionCallbackParam p = new ASessionCallbackParam();
        p.session = session;
        p.unique_id = unique_id;
        p.sessionUserData = sessionUserData;
        p.methodId = ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK;

        dispatcherCallBack(session, p);
    }

    @Override
    public void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data) {
        if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
            TBSdkLog.d(TAG, "[spdySessionConnectCB]"+session);
        }

        ASessionCallbackParam p = new ASessionCallbackParam();
        p.session = session;
        p.data = data;
        p.methodId = ASessionCallbackParam.MethodID.SPDYSESSIONCONNECTCB;

        dispatcherCallBack(session, p);
    }

    /**
     * Custom control frames are ignored, so nothing reaches the streams for them.
     */
    @Override
    public void spdyCustomControlFrameRecvCallback(SpdySession session, Object sessionUserData, int node, int type, int flags, int length, byte[] data) {

    }

    @Override
    public void bioPingRecvCallback(SpdySession session, int pingId) {

    }

    /**
     * Returns the stored SSL ticket for the session's domain, looked up through the application
     * context.
     */
    @Override
    public byte[] getSSLMeta(SpdySession spdySession) {
        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
            TBSdkLog.d(TAG, null, "[getSSLMeta]domain: " + spdySession.getDomain());
        }
        return Utils.SecurityGuardGetSslTicket2(GlobalAppRuntimeInfo.getContext(), spdySession.getDomain());
    }

    /**
     * Stores the ticket the SPDY layer hands over under the session's domain and returns the
     * status code from the store call.
     */
    @Override
    public int putSSLMeta(SpdySession spdySession, byte[] bytes) {
        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
            TBSdkLog.d(TAG, null, "[putSSLMeta]domain: " + spdySession.getDomain() + " len: " + bytes.length);
        }
        return Utils.SecurityGuardPutSslTicket2(GlobalAppRuntimeInfo.getContext(), spdySession.getDomain(), bytes);
    }

    @Override
    public void spdySessionFailedError(SpdySession session, int error, Object sessionUserData) {
        if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
            TBSdkLog.d(TAG, "[spdySessionFailedError] error ="+error);
        }
        ASessionCallbackParam p = new ASessionCallbackParam();
        p.session = session;
        p.error = error;
        p.methodId = ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR;
        dispatcherCallBack(session, p);
    }

    /**
     * A null session or param only logs a warning, so no stream is notified.
     */
    private void dispatcherCallBack(SpdySession session, ASessionCallbackParam param){
        if(session != null && param != null){
            // The stream callbacks are read before a failed session is cleaned up, so the streams
            // that were open at failure time are still the ones notified.
            SpdyStreamContext[] cbs = session.getAllStreamCb();
            if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
                TBSdkLog.d(TAG, "[dispatcherCallBack]AllStreamCb cb_size=" + (cbs == null ? 0 : cbs.length));
            }

            // a failed session gets cleaned up before its streams are notified
            if(ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR == param.methodId){
                try {
                    session.cleanUp();
                } catch (Throwable e) {
                    TBSdkLog.w(TAG, "[dispatcherCallBack]session close() error" , e);
                }
            }
            if(cbs != null){
                // Stream callbacks that do not implement ISessionCallback are skipped without
                // notice.
                for(int i = 0; i<cbs.length; i++){
                    Spdycb cb = cbs[i].callBack;
                    if(cb instanceof ISessionCallback) {
                        ((ISessionCallback) cb).onSessionCallback(param);
                    }
                }
            }
        }else{
            TBSdkLog.w(TAG, "[dispatcherCallBack] session is null.");
        }
    }


    @Override
    public void spdyCustomControlFrameFailCallback(SpdySession spdySession, Object sessionUserData, int frameId, int error) {

    }

    /**
     * Session close is only logged here; streams are not notified through this dispatcher.
     */
    @Override
    public void spdySessionCloseCallback(SpdySession session, Object userData, SuperviseConnectInfo connInfo, int error) {
        if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
            TBSdkLog.d(TAG, "[spdySessionCloseCallback]"+session);
        }
    }
}
