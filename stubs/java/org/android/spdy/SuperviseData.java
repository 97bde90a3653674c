/* Stand-in for the native tnet SPDY engine (org.android.spdy): a small replacement that carries each stream over plain HTTP/1.1. */
package org.android.spdy;

/** Timings (epoch milliseconds) and sizes of one stream. */
public class SuperviseData {
    public long requestStart;
    public long sendStart;
    public long sendEnd;
    public long responseStart;
    public long responseEnd;
    public long bodySize;
    public long compressSize;
    public long recvBodySize;
}
