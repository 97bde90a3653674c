package com.brivovia.base.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Request ids: the time in microseconds, kept strictly increasing within the process.
 */
public class IdGenerator {
    private static final AtomicLong lastId = new AtomicLong();

    public static long getBigIntId() {
        while (true) {
            long last = lastId.get();
            // This keeps ids increasing within the same microsecond or after a clock step back.
            // For example, last 5000001 at 5000 ms gives max(5000000, 5000002) = 5000002.
            long next = Math.max(System.currentTimeMillis() * 1000, last + 1);
            // Retries when another thread took an id in between.
            if (lastId.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
