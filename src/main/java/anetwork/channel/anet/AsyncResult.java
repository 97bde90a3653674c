/*
 * Serves as the future and stream callback for one SPDY request and tracks when it ends. bDone and
 * bCanceled are volatile flags that the network thread and waiting callers share. mCountDownLatch
 * is released once when the request finishes, fails, closes or is cancelled. get throws in this
 * class, so blocking reads come only from AResult. retry and redirect resend the same config
 * through AEngine, with this object as the result, while it is not yet done.
 */
package anetwork.channel.anet;

import anetwork.channel.Response;
import anetwork.channel.entity.Repeater;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.statist.Statistics;
import anetwork.channel.statist.StatisticsUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mtopsdk.common.util.TBSdkLog;

/**
 * Base class implemented Callback and Future.
 */
public class AsyncResult extends ACallback implements Future<Response>{
    private static final String TAG = "ANet.AsyncResult";
    /**
     * A single count, so the first release is enough to let every waiting get proceed.
     */
    protected CountDownLatch mCountDownLatch = new CountDownLatch(1);
    protected volatile boolean bCanceled = false;
    protected volatile boolean bDone = false;
    public AsyncResult(RequestConfig config, Repeater forward, Statistics statistcs){
        mConfig = config;
        mStatistcs = statistcs;
        mForward = forward;
    }

    @Override
    public boolean isCancelled() {
        return bCanceled;
    }

    @Override
    public boolean isDone() {
        return bDone;
    }

    /**
     * The stream is reset only when the request is not done yet. The flags are set and the latch
     * is released in every case, and true is returned even if the request had already finished.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        String seqNo = getSeqNo();
        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
            TBSdkLog.i(TAG, seqNo, "[cancel]");
        }

        if(!bDone) {
            super.doCancel();

            // A stream id of 0 means the request has no stream to reset, so only the local state
            // is cancelled.
            if(mStreamId == 0) {
                if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.WarnEnable)) {
                    TBSdkLog.w(TAG, seqNo, "streamId is 0, cannot cancel.");
                }
            }else {
                try {
                    // The session is read under mSessionLock so that the reset and the session
                    // assignment do not overlap.
                    synchronized (mSessionLock) {
                        if (mSession != null) {
                            mSession.streamReset(mStreamId, -2005);
                        }
                    }
                } catch (Throwable e) {
                    String eMsg = "SPDY cancel failed.";
                    TBSdkLog.w(TAG, seqNo, eMsg, e);
                    Map<String, String> args = StatisticsUtil.getArgsMap(eMsg, e, mConfig);
                    if(args != null) {
                        args.put("resultCode", String.valueOf(StatisticsUtil.TYPE_SPDY_SESSION_RESET_STREAM));
                        args.put("host", mConfig.getHost());
                        args.put("exceptionType", "rt");
                        Statistics.commitNetworkException(args);
                    }
                }
            }
        }

        // These run after the reset attempt whether it worked or not, so a cancelled result always
        // counts as done.
        bDone = true;
        bCanceled = true;
        mCountDownLatch.countDown();
        return true;
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Blocking reads are not supported on this class; AResult overrides both get methods.
        throw new ExecutionException("NOT SUPPORT", null);
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        throw new ExecutionException("NOT SUPPORT", null);
    }

    @Override
    public void doFinish() {
        super.doFinish();
        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
            long time = System.currentTimeMillis() - startReqTime;
            TBSdkLog.i(TAG, getSeqNo(), "[doFinish]doFinish time="+time);
        }
        bDone = true;
        mCountDownLatch.countDown();
    }

    /**
     * When not done, the retry count is raised before resending, so the statistics and the log
     * show the new count.
     */
    @Override
    public void retry() {
        if(bDone) {
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(TAG, getSeqNo(), "[retry]task has done,no need retry");
            }
        }else {
            super.retry();
            mConfig.increaseRetryTime();
            AEngine.sendSocket(mConfig, this);
            if(mStatistcs.getStatisticData() != null){
                mStatistcs.getStatisticData().retryTime = mConfig.getCurrentRetryTimes();
            }
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(TAG, getSeqNo(), "[retry]mCurrentRedirectTimes:" + mConfig.getCurrentRetryTimes());
            }
        }
    }


    /**
     * Here the request is resent before the redirect count is raised; the statistics record the
     * count after the increase.
     */
    @Override
    public void redirect() {
        if(bDone) {
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(TAG, getSeqNo(), "[redirect]task has done,no need redirect");
            }
        }else {
            super.redirect();
            AEngine.sendSocket(mConfig, this);
            mConfig.increaseRedirectTime();
            if(mStatistcs.getStatisticData() != null){
                mStatistcs.getStatisticData().redirectTime = mConfig.getCurrentRedirectTimes();
            }
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(TAG, getSeqNo(), "[redirect] mCurrentRedirectTimes=" + mConfig.getCurrentRedirectTimes());
            }
        }
    }

    @Override
    public void onDataReceiveSize(int times, int length, int total, byte[] out) {

    }

    @Override
    public void onDataFinished() {

    }

    @Override
    public void onResponseCode(int code, Map<String, List<String>> headers) {

    }

    /**
     * Marks the result done and releases waiters only the first time; later failures or closes
     * change nothing.
     */
    @Override
    public void onSessionFailed(int errCode){
        if(!bDone) {
            bDone = true;
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onStreamCloseCallback(int statusCode) {
        if (!bDone) {
            bDone = true;
            mCountDownLatch.countDown();
        }
    }
}
