/*
 * A process-wide executor that runs submitted tasks one at a time, in order, on a single
 * background daemon thread.
 */
package com.ut.mini.module;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs UT's background work off the main thread, one task at a time.
 */
public class UTMCScheduleMgr {

    private static final UTMCScheduleMgr instance = new UTMCScheduleMgr();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "UTMCSchedule");
            // As a daemon thread, the worker does not keep the process's JVM alive.
            t.setDaemon(true);
            return t;
        }
    });

    public static UTMCScheduleMgr getInstance() {
        return instance;
    }

    public void submit(Runnable r) {
        if (r != null) {
            // The returned Future is dropped, so an exception thrown by a task stays inside it and
            // is not reported anywhere.
            executor.submit(r);
        }
    }
}
