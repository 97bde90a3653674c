/*
 * Wraps a Runnable so it runs no earlier than a target time on the elapsedRealtime clock and, when
 * set to repeat, reschedules itself through DelayTaskMgr after each run.
 */
package anetwork.channel.task;

import android.os.SystemClock;

public class Task implements Runnable {
    Runnable runnable;

    private volatile long executeTime;
    private volatile long repeatInterval;
    private volatile boolean isCancel = false;
    private boolean isRepeat;

    public Task(Runnable runnable) {
        this(runnable, false, 0);

    }

    public Task(Runnable runnable, boolean isRepeat, int interval) {
        this.runnable = runnable;
        this.isRepeat = isRepeat;
        this.repeatInterval = interval;
        // The target time starts at construction, so an unchanged task runs at once.
        executeTime = SystemClock.elapsedRealtime();
    }

    public void cancel() {
        isCancel = true;
    }

    public boolean isCancelled() {
        return isCancel;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public void updateExecuteTime(long delayTime) {
        this.executeTime = SystemClock.elapsedRealtime() + delayTime;
    }

    public void updateRepeatInterval(long newInterval) {
        this.repeatInterval = newInterval;
    }

    @Override
    public String toString() {
        return "Task [runnable=" + runnable + ", executeTime=" + executeTime + ", repeatInterval=" + repeatInterval + ", isCancelled=" + isCancel + ", isRepeat=" + isRepeat + "]";
    }

    @Override
    public void run() {
        if (isCancel) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // An early run re-queues for the remaining time, e.g. target 6000 at now 2000 waits 4000
        // ms.
        if (now < executeTime) {
            DelayTaskMgr.sendTaskDelayed(this, executeTime - now);
            return;
        }
        runnable.run();
        // Repeats wait repeatInterval ms after the run ends; executeTime is not advanced.
        if (isRepeat) {
            DelayTaskMgr.sendTaskDelayed(this, repeatInterval);
        }
    }
}
