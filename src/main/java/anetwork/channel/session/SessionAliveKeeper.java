/*
 * Keeps selected SPDY sessions alive by giving each one a repeating ping task, stored per host key
 * in a static map that a single lock guards. tryPutSession registers a new session, or only pushes
 * back the next ping when the same live session is already registered. clearSession cancels a task
 * and removes its entry. On every run, a task re-reads the config and pings only when the app is
 * in the foreground and a network is present. It clears its own session when SPDY is disabled,
 * when the interval is no longer positive, or when the ping throws.
 */
package anetwork.channel.session;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

import org.android.spdy.SpdyErrorException;
import org.android.spdy.SpdySession;

/**
 * 
 * 长连接保活机制
 * 1.预定义可保活的域名列表
 * 2.tryPutSession：筛选可保活的域名及已经初始化的session，存入保活队列
 * 3.clearSession：取消心跳并将session移出保活队列
 * 4.app在后台或无网络时不发送心跳包
 *
 */
public class SessionAliveKeeper {
    private static final String TAG = "ANet.SessionAliveKeeper";

    /**
     * One task per host key. tryPutSession and clearSession only touch this map while holding
     * lock.
     */
    private static Map<String, SessionTask> sessionMap = new HashMap<String, SessionTask>();

    private static Lock lock = new ReentrantLock();

    /*
     * 仅预定义域名列表中的非Ssl连接需要保活
     */
    private static boolean isNeedKeepAlive(String host, boolean isSsl) {
        return SessionUtil.PRE_DEFINED_HOST_SET.contains(host) && !isSsl;
    }

    /**
     * Returns the map's own key view, not a copy, and reads it without taking the lock.
     */
    public static Set<String> getCurrHostSet() {
        return sessionMap.keySet();
    }

    public static void tryPutSession(String host, boolean isSsl, SpdySession spdySession) {
        if (spdySession != null && host != null && isNeedKeepAlive(host, isSsl)) {
            lock.lock();
            try {
                if (isSsl) {
                    host = host + SessionUtil.HOST_SSL_SUFFIX;
                }
                // The same session whose task is still running keeps its task, with the next run
                // moved one interval later, so no second task is created for it.
                if (sessionMap.containsKey(host)) {
                    SessionTask sessionTask = sessionMap.get(host);
                    if (spdySession == sessionTask.getSession() && !sessionTask.isCancelled()) {
                        sessionMap.get(host).delayNextHeartbeat();
                        return;
                    } else {
                        //该session已经不是保活队列中的了，需要更新
                        sessionTask.cancelHeartbeat();
                        sessionMap.remove(host);
                    }
                }
                // The interval is in milliseconds, for example remote 30 gives 30000. Zero or less
                // means keep-alive is off, so no task is created, and any older entry for this
                // host has already been removed above.
                int keepAliveInterval = SessionUtil.getHeartbeatInterval();
                if (keepAliveInterval > 0) {
                    sessionMap.put(host, new SessionTask(spdySession, keepAliveInterval, host));
                    if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                        // Dividing by 1000 logs the interval in seconds.
                        TBSdkLog.d(TAG, "create session task. host=" + host + " session=" + spdySession + " keepAliveInterval=" + keepAliveInterval / 1000);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public static void clearSession(SpdySession spdySession) {
        lock.lock();
        try {
            String host = null;
            // Matches by identity, not equals. Only the first matching entry is cancelled, and the
            // key is removed after the loop ends. A session that is not in the map changes
            // nothing.
            Iterator<Entry<String, SessionTask>> iter = sessionMap.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, SessionTask> entry = iter.next();
                if (entry.getValue().spdySession == spdySession) {
                    entry.getValue().cancelHeartbeat();
                    host = entry.getKey();
                    if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                        TBSdkLog.d(TAG, "cancel session task. host=" + host + ";session=" + spdySession);
                    }
                    break;
                }
            }
            if (host != null) {
                sessionMap.remove(host);
            }
        } finally {
            lock.unlock();
        }
    }

    private static class SessionTask {
        private SpdySession spdySession;
        private Task task;
        private int keepAliveInterval = 0;
        private final String host;

        /**
         * The runnable uses the task field only when it runs, which happens after sendTaskDelayed,
         * so the field is already assigned by then.
         */
        public SessionTask(SpdySession spdySession, int interval, String host) {
            this.spdySession = spdySession;
            this.keepAliveInterval = interval;
            this.host = host;

            task = new Task(new Runnable() {
                @Override
                public void run() {
                    try {
                        // In the background or with no network, this run does nothing but the task
                        // is neither cancelled nor removed, so it tries again after the next
                        // interval.
                        if (!XState.isAppBackground()
                                && NetworkStatusHelper.getStatus() != NetworkStatusHelper.NetworkStatus.NO) {
                            if (!SessionUtil.getIsSpdyEnable()) {
                                // A cleared session gets no further ping.
                                clearSession(spdySession);
                                return;
                            }
                            // The interval is re-read on every run so config changes apply from
                            // the next cycle. For example, a change from 45 to 60 makes the
                            // following run come 60000 ms later.
                            keepAliveInterval = SessionUtil.getHeartbeatInterval();
                            if (keepAliveInterval <= 0) {
                                clearSession(spdySession);
                                return;
                            }
                            task.updateRepeatInterval(keepAliveInterval);
                            heartbeat();
                        }
                    } catch (SpdyErrorException e) {
                        //submitPing exception,clear this session
                        clearSession(spdySession);
                    }
                }
            }, true/*repeat*/, keepAliveInterval);
            // The first ping comes one full interval after creation, not immediately.
            DelayTaskMgr.sendTaskDelayed(task, keepAliveInterval);
        }

        public SpdySession getSession() {
            return spdySession;
        }

        public void cancelHeartbeat() {
            task.cancel();
        }

        public void delayNextHeartbeat() {
            // Uses the interval last stored on this task, which run may have refreshed.
            task.updateExecuteTime(keepAliveInterval);
        }

        public void heartbeat() {
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d(TAG, "heartbeat. host=" + host + " interval=" + keepAliveInterval / 1000);
            }
            // A SpdyErrorException thrown here reaches the catch in run, which clears this
            // session.
            spdySession.submitPing();
        }


        public boolean isCancelled() {
            return task.isCancelled();
        }


    }

}
