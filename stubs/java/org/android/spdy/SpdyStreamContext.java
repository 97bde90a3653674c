/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

/** One open stream of a session. */
public class SpdyStreamContext {
    public final long streamId;
    public final Spdycb callBack;
    public final Object streamUserData;

    SpdyStreamContext(long streamId, Spdycb callBack, Object streamUserData) {
        this.streamId = streamId;
        this.callBack = callBack;
        this.streamUserData = streamUserData;
    }
}
