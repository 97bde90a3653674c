/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

public class SpdyErrorException extends RuntimeException {
    private final int error;

    public SpdyErrorException(String msg, int error) {
        super(msg);
        this.error = error;
    }

    public int SpdyErrorGetCode() {
        return error;
    }
}
