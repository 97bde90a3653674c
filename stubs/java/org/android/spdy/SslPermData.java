/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

/** Handshake timings the engine reports. */
public class SslPermData {
    public long handshakeTime;
    public long keyExchangeTime;
}
