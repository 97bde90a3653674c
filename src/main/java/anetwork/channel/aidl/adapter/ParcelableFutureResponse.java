package anetwork.channel.aidl.adapter;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;

/**
 * A local Future seen as a ParcelableFuture. A null future (a task that could not be queued)
 * reports done and answers null.
 */
public class ParcelableFutureResponse extends ParcelableFuture.Stub {
    private static final String TAG = "ANet.ParcelableFutureResponse";
    private final Future<Response> future;

    public ParcelableFutureResponse(Future<Response> future) {
        this.future = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future == null || future.isDone();
    }

    /**
     * Waits up to timeout ms; null when the wait runs out, is cancelled or fails.
     */
    @Override
    public NetworkResponse get(long timeout) {
        if (future == null) {
            return null;
        }
        try {
            Response r = future.get(timeout, TimeUnit.MILLISECONDS);
            if (r == null || r instanceof NetworkResponse) {
                return (NetworkResponse) r;
            }
            NetworkResponse response = new NetworkResponse(r.getStatusCode(), r.getBytedata(), r.getConnHeadFields());
            response.setStatisticData(r.getStatisticData());
            return response;
        } catch (Exception e) {
            TBSdkLog.w(TAG, "[get] " + e);
            return null;
        }
    }
}
