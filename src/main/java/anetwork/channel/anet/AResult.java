/*
 * Collects a whole response in memory so that a caller can block on get instead of receiving
 * listener callbacks. Body chunks are written into mOutStream as they arrive and copied into
 * mResponse once the data or the stream finishes. Each callback sets a status code on mResponse
 * only while bDone is false, and the base class then marks the result done and counts down the
 * latch. get waits on that latch, runs doFinish, and returns mResponse with the current statistic
 * data attached.
 */
package anetwork.channel.anet;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.entity.Repeater;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.statist.Statistics;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mtopsdk.common.util.TBSdkLog;

/**
 * Extends AsyncResult, neither add listener nor repeaters
 * 
 */
public class AResult extends AsyncResult {
    private static final String TAG = "ANet.AResult";
    /**
     * Starts with status -10, which the response keeps if no callback changes it before get
     * returns.
     */
    private NetworkResponse mResponse = new NetworkResponse(-10);
    /**
     * Holds the body chunks until writeToResponse moves them into the response; after that the
     * stream is closed and set to null.
     */
    protected ByteArrayOutputStream mOutStream = new ByteArrayOutputStream();

    public AResult(RequestConfig config, Repeater forward, Statistics statistcs) {
        super(config, forward, statistcs);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Marks the response -5 before the base class sets bDone, so an unfinished request reports
        // the cancelled state.
        if (!bDone) {
            mResponse.setStatusCode(-5);
        }
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Once done, the stored response is returned again with refreshed statistics, without
        // waiting.
        if (bDone) {
            mResponse.setStatisticData(mStatistcs.getStatisticData());
            return mResponse;
        } else {
            // The outcome of await is not checked, so when the timeout elapses, doFinish still
            // runs and the response is returned in whatever state it reached.
            mCountDownLatch.await(timeout, unit);
            doFinish();
            bDone = true;
            mResponse.setStatisticData(mStatistcs.getStatisticData());
            return mResponse;
        }
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        Response response = null;
        try {
            // The untimed get waits at most 20 seconds, and any exception, including an interrupt,
            // is swallowed so that null is returned.
            response = get(20L, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
        return response;
    }

    @Override
    public void onDataReceiveSize(int times, int length, int total, byte[] out) {
        if (!bDone) {
            mOutStream.write(out, 0, length);
        }
        super.onDataReceiveSize(times, length, total, out);
    }

    @Override
    public void onDataFinished() {
        writeToResponse();
        super.onDataFinished();
    }

    @Override
    public void onResponseCode(int code, Map<String, List<String>> headers) {
        super.onResponseCode(code, headers);

        if (!bDone) {
            mResponse.setConnHeadFields(headers);
            mResponse.setStatusCode(statusCode);
        }
    }

    @Override
    public void onStreamCloseCallback(int statusCode) {
        if (!bDone) {
            TBSdkLog.i(TAG, getSeqNo(), "statusCode:" + statusCode);
            // Example: a close with -2005 gives -5, a close with 0 stores the buffered body, and
            // any other code such as -1 gives -9.
            switch (statusCode) {
                case -2005: // case stream is cancelled
                    mResponse.setStatusCode(-5);
                    break;
                case 0: // case stream is completed
                    writeToResponse();
                    break;
                default: // case stream is failed
                    mResponse.setStatusCode(-9);
                    break;
            }
        }
        super.onStreamCloseCallback(statusCode);
    }

    @Override
    public void onSessionFailed(int errCode) {
        if (!bDone) {
            // Maps session errors to response codes: -3500 becomes -13, -2005 becomes -5, and
            // every other code becomes -11.
            if (errCode == -3500) {
                statusCode = -13;
            } else if(errCode == -2005){
                statusCode = -5;
            }else {
                statusCode = -11;
            }
            mResponse.setStatusCode(statusCode);
        }
        super.onSessionFailed(errCode);
    }

    @Override
    public void doFinish() {
        TBSdkLog.i(TAG, getSeqNo(), "[doFinish]");
        if (!bDone) {
            // A status code still at -1 when the request finishes is reported as -10.
            if (statusCode == -1) {
                statusCode = -10;
            }
            mResponse.setStatusCode(statusCode);
        }
        super.doFinish();
    }

    /**
     * Runs from both onDataFinished and a clean stream close. Because mOutStream is set to null
     * after the first copy, the body and mTotalLength are set at most once.
     */
    private void writeToResponse() {
        if (!bDone) {
            if (mOutStream != null) {
                byte[] out = mOutStream.toByteArray();
                mResponse.setBytedata(out);
                mTotalLength = out.length;
                try {
                    mOutStream.close();
                    mOutStream = null;
                } catch (Exception e) {
                }
            }
        }
    }
}
