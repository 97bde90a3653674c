/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

/** Certificate and public-key callbacks the engine asks for 0-RTT TLS. */
public interface SslCertcb {
    int putCertificate(SpdySession session, byte[] cert, int seqnum);

    SslPublickey getPublicKey(SpdySession session);

    void getPerformance(SpdySession session, SslPermData data);
}
