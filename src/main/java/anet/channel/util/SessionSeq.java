package anet.channel.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sequence numbers that tell sessions apart in logs and statistics.
 */
public class SessionSeq {
    private static final AtomicInteger seq = new AtomicInteger();

    public static String createSquenceNo() {
        return "awcn." + seq.incrementAndGet();
    }
}
