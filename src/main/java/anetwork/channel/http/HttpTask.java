/*
 * Runs one HTTP request, either on the caller's thread through sync or on the shared blocking
 * thread pool through async, where call simply delegates to sync. sync repeats
 * ConnectionHelper.connect while the result asks for a redirect, a retry or a forced fallback,
 * then reports completion. The isFinish flag is shared between that loop and a queue timeout
 * scheduled in onEnterQueue. onFinish uses the flag so statistics, the repeater and the removal of
 * the delayed timeout happen at most once, whichever side completes first.
 */
package anetwork.channel.http;

import android.os.Handler;

import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Result;
import anetwork.channel.entity.Task;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.util.ThreadPoolExecutorFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import mtopsdk.common.util.TBSdkLog;

public class HttpTask extends Task implements Callable<Response> {

    private static  final String TAG = "ANet.HttpTask";
    private final String seqNum;
    /**
     * These are wall-clock timestamps that may be written and read on different threads;
     * enterQueueTime stays 0 for direct sync callers, and onExecute skips the wait-time log in
     * that case.
     */
    private volatile long enterQueueTime, executeTime;

    /**
     * Set only by onFinish; the sync loop stops once it is true, so a fired queue timeout prevents
     * further attempts.
     */
    private AtomicBoolean isFinish = new AtomicBoolean(false);
    private Future<Response> future;
    /**
     * The delayed completion scheduled by onEnterQueue; onFinish removes it so it cannot fire
     * after a normal finish.
     */
    private anetwork.channel.task.Task timeoutTask = null;

    public HttpTask(RequestConfig config, ParcelableObject userContext, Handler handler, ParcelableNetworkListener listener) {
        super(config, userContext, handler, listener);
        // Derives this task's sequence id from the request's id and hands it to statistics and the
        // repeater so their records share one id.
        seqNum = appendSeqNo(config.getSeqNo(), "HttpTask");
        statistcs.setSeqNo(seqNum);
        repeater.setSeqNo(seqNum);
    }

    public NetworkResponse sync(){
        onExecute();

        Result result = new Result();
        while (!isFinish.get()) {
            boolean needNext = false;
            // Each pass reconnects with the same config object, which the branches below change
            // (redirect count, retry count, IP flag) before the next pass.
            result = ConnectionHelper.connect(config, repeater, statistcs);
            // A redirect is followed only when both config switches allow it, counts against the
            // redirect limit rather than the retry limit, and wins over retry when a result asks
            // for both.
            if(config.getFollowRedirects() && config.isAllowRedirect() && result.needRedirect){
                // need redirect, don't change the retry times
                config.increaseRedirectTime();
                needNext = true;
            }

            // Retry is considered only when no redirect was taken; setIpRequest(false) makes the
            // next attempt drop the IP request, and the retry count is copied into statistics even
            // when retry is refused.
            if(!needNext && result.needRetry) {
                if (config.isAllowRetry()) {
                    needNext = true;
                    config.setIpRequest(false);
                    config.increaseRetryTime();
                }

                if(statistcs.getStatisticData() != null){
                    statistcs.getStatisticData().retryTime = config.getCurrentRetryTimes();
                }
            }

            // IP 请求异常，强制降级到域名
            if(result.forceRetry){
                // forceRetry loops again without checking isAllowRetry and without raising the
                // retry count.
                needNext = true;
                TBSdkLog.i(TAG, seqNum, "[sync]ip请求异常，自动降级到域名重试");
            }

            // 需要再次请求时，cmwap 不再使用 IP 直连
            if (needNext && NetworkStatusHelper.getStatus().isMobile()
                    && NetworkStatusHelper.getNetType().equals("cmwap")) {
                // This is a shared static flag: after any repeat on cmwap mobile, isIpRequest
                // reports false for this and every later request.
                NetworkStatusHelper.isCMWapIpRequest = false;
            }

            // Example: a plain success sets none of the flags, so needNext stays false and the
            // loop runs once.
            if(!needNext) {
                break;
            }
        }

        // If the queue timeout already finished the task with -14, this call does nothing, but the
        // response built below still carries this result's code.
        onFinish(result.httpCode);

        NetworkResponse rlt = new NetworkResponse(result.httpCode, result.out, result.header);
        rlt.setStatisticData(statistcs.getStatisticData());
        return rlt;
    }

    public ParcelableFuture async(){
        // If submit throws, for example on a rejected task, future stays null, no timeout is
        // scheduled, and ParcelableFutureResponse is built with null.
        ThreadPoolExecutor executor = ThreadPoolExecutorFactory.getBlockingThreadPoolExecutor();
        try {
            future = executor.submit(this);
            // Called after submit so future is already set for the timeout check; the pool thread
            // may have started by now, which is why onExecute tolerates a zero enterQueueTime.
            onEnterQueue();
        } catch (Exception e) {
            TBSdkLog.w(TAG, "submit task error:", e);
        }

        return new ParcelableFutureResponse(future);
    }

    void onFinish(int statusCode) {
        // compareAndSet lets only the first caller, either the request loop or the timeout, do the
        // finishing work.
        if(isFinish.compareAndSet(false, true)){
            if(timeoutTask != null) {
                DelayTaskMgr.removeTask(timeoutTask);
            }

            DefaultFinishEvent event = new DefaultFinishEvent(statusCode, statistcs.getStatisticData());
            statistcs.onFinish(event, true);
            repeater.onFinish(event);

            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable))
                TBSdkLog.d(TAG, seqNum, "[onFinish] statusCode: " + statusCode);
        }
    }

    public void onEnterQueue(){
        enterQueueTime = System.currentTimeMillis();
        if(future != null) {
            // 排队超时后取消任务并以 -14 结束
            timeoutTask = new anetwork.channel.task.Task(new Runnable() {
                @Override
                public void run() {
                    // Cancels only if the future has not completed and statistics record no
                    // response yet; cancel(true) may interrupt a running pool thread.
                    if (!future.isDone() && !statistcs.isRequestResponsed) {
                        future.cancel(true);
                        HttpTask.this.onFinish(-14);
                    }
                }
            });
            // Scheduled on DelayTaskMgr with a delay of 20000.
            DelayTaskMgr.sendTaskDelayed(timeoutTask, 20000L);
        }
    }


    public void onExecute() {
        executeTime = System.currentTimeMillis();
        // Logs waiting time only at debug level and only for queued tasks; for example
        // enterQueueTime 1000 and executeTime 1350 log waitTime=350.
        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable) && enterQueueTime != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(" enterQueueTime=").append(enterQueueTime)
                    .append(" executeTime=").append(executeTime)
                    .append(" waitTime=").append(executeTime - enterQueueTime)
                    .append(" url=").append(config.getOrigUrl());
            TBSdkLog.d(TAG, seqNum, sb.toString());
        }
    }

    @Override
    public Response call() throws Exception {
        // Entry point for the thread pool; the NetworkResponse returned by sync is what the async
        // future yields.
        return sync();
    }
}
