package anetwork.channel.util;

import anet.channel.util.ThreadPoolExecutorFactory.NamedFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The request stack's thread pools: a non-blocking one whose tasks only hand work on (each gets
 * a thread at once), and a blocking one that runs HTTP exchanges a few at a time, the rest queued.
 */
public class ThreadPoolExecutorFactory {
    private static final int BLOCKING_THREADS = 4;

    /**
     * A SynchronousQueue with no thread limit gives every task its own thread at once. Idle
     * threads end after 60 s.
     */
    private static final ThreadPoolExecutor nonBlocking = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedFactory("ANet.NonBlocking"));

    /**
     * Four threads with an unbounded queue: tasks beyond four wait, and submissions are never
     * rejected.
     */
    private static final ThreadPoolExecutor blocking = new ThreadPoolExecutor(BLOCKING_THREADS, BLOCKING_THREADS, 60L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedFactory("ANet.Blocking"));

    static {
        // Core threads also end after 60 s idle, so an unused pool holds no threads.
        blocking.allowCoreThreadTimeOut(true);
    }

    public static ExecutorService getNonBlockingThreadPoolExecutor() {
        return nonBlocking;
    }

    public static ThreadPoolExecutor getBlockingThreadPoolExecutor() {
        return blocking;
    }
}
