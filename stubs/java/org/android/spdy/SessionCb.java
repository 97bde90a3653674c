/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

/** Session callbacks: connect, ping answers, failure, close, custom frames and TLS ticket storage. */
public interface SessionCb {
    void spdyPingRecvCallback(SpdySession session, long unique_id, Object sessionUserData);

    void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data);

    void spdyCustomControlFrameRecvCallback(SpdySession session, Object sessionUserData, int node, int type, int flags, int length, byte[] data);

    void bioPingRecvCallback(SpdySession session, int pingId);

    byte[] getSSLMeta(SpdySession session);

    int putSSLMeta(SpdySession session, byte[] meta);

    void spdySessionFailedError(SpdySession session, int error, Object sessionUserData);

    void spdyCustomControlFrameFailCallback(SpdySession session, Object sessionUserData, int frameId, int error);

    void spdySessionCloseCallback(SpdySession session, Object sessionUserData, SuperviseConnectInfo connInfo, int error);
}
