/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

/** The body of a stream. */
public class SpdyDataProvider {
    public final byte[] data;

    public SpdyDataProvider(byte[] data) {
        this.data = data;
    }
}
