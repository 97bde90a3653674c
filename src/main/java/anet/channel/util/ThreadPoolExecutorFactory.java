package anet.channel.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection layer's shared executors: one for timers and short callbacks, one for blocking
 * sends.
 */
public class ThreadPoolExecutorFactory {

    private static final ScheduledThreadPoolExecutor scheduledExecutor =
            new ScheduledThreadPoolExecutor(2, new NamedFactory("AWCN Scheduler"));

    private static final ScheduledThreadPoolExecutor sendExecutor =
            new ScheduledThreadPoolExecutor(2, new NamedFactory("AWCN Sender"));

    public static ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public static Executor getSendScheduledExecutor() {
        return sendExecutor;
    }

    public static class NamedFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        public NamedFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
