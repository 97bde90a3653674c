package anetwork.channel.task;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DelayTaskMgr {
    private static final String TAG = "ANet.DelayTaskMgr";

    /**
     * One worker thread, so scheduled tasks run one after another, never at the same time.
     */
    static ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ANet.DelayTaskThread");

        }
    });

    /**
     * 发送一个延迟任务,执行结果忽略
     */
    public static void sendTaskDelayed(Task task, long delayTime) {
        if (task != null) {
            try {
                scheduledThreadPoolExecutor.schedule(task, delayTime, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
            }
        }
    }

    public static void sendTask(Task task) {
        sendTaskDelayed(task, 0);
    }


    /**
     * Cancels the task, so a queued run does nothing and a repeating task stops; a run already
     * under way is not stopped.
     */
    public static void removeTask(Task task) {
        if (task != null) {
            task.cancel();
            scheduledThreadPoolExecutor.remove(task);
        }
    }
}
