/*
 * Creates one scheduled executor at class load and hands every caller the same one, so all Orange
 * tasks share a single thread and run one after another.
 */
package com.taobao.orange;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The Orange SDK's worker: one daemon thread that runs its tasks in order.
 */
public class OThreadPoolExecutorFactory {

    private static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Orange");
                    // A daemon thread does not keep the JVM from exiting.
                    t.setDaemon(true);
                    return t;
                }
            });

    public static ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }
}
