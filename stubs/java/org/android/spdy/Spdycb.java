/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

import java.util.List;
import java.util.Map;

/**
 * Stream callbacks. The response headers carry the status line under ":status" (for example
 * "200 OK"), as a SPDY/3 reply does. A stream ends with exactly one close callback; 0 means
 * complete, -2005 a reset by the caller, other values a failure.
 */
public interface Spdycb {
    void spdyOnStreamResponse(SpdySession session, long streamId, Map<String, List<String>> headers, Object streamUserData);

    void spdyDataChunkRecvCB(SpdySession session, boolean fin, long streamId, byte[] data, int length, Object streamUserData);

    void spdyStreamCloseCallback(SpdySession session, long streamId, int statusCode, Object streamUserData, SuperviseData data);
}
