/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

/** Timings (milliseconds) of a session's connection. */
public class SuperviseConnectInfo {
    public int connectTime;
    public int handshakeTime;
}
