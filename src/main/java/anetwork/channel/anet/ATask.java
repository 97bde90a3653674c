/*
 * Turns one request into either a listener-driven or a blocking future. async chooses AsyncResult
 * when the remote listener asks for callbacks and AResult otherwise, then sends the request
 * through AEngine unless the device has no network. sync calls async and blocks on the resulting
 * future.
 */
package anetwork.channel.anet;

import android.os.Handler;
import android.os.RemoteException;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Task;
import anetwork.channel.http.NetworkStatusHelper;

import java.util.concurrent.Future;

import mtopsdk.common.util.TBSdkLog;

/**
 * Extends Task, and decide use AsyncResult or AResult by
 *          certain parameters.
 */
public class ATask extends Task {
    private static final String TAG = "ANet.ATask";
    private final String seqNum;
    private ParcelableNetworkListener listener;

    public ATask(RequestConfig config, ParcelableObject context, Handler handler, ParcelableNetworkListener listener) {
        super(config, context, handler, listener);
        // The tagged sequence number is pushed into the statistics and the repeater, so log lines
        // from all three objects of this task carry the same number.
        seqNum = appendSeqNo(config.getSeqNo(), "ATask");
        statistcs.setSeqNo(seqNum);
        repeater.setSeqNo(seqNum);
        this.listener = listener;
    }

    /**
     * Waits for the sum of the connect and read timeouts, for example 10000 + 15000 = 25000 in the
     * config's units. On any exception it logs and returns null.
     */
    public Response sync() {
        ParcelableFuture future = async();
        NetworkResponse response = null;
        try {
            response = future.get(config.getConnectTimeout() + config.getReadTimeout());
        } catch (Exception e) {
            TBSdkLog.e(TAG, seqNum, "[sync] future.get() throw Exception.", e);
        }
        return response;
    }

    public ParcelableFuture async() {
        AsyncResult result;
        // A listener that wants callbacks gets a plain AsyncResult, whose get methods throw.
        // Otherwise AResult buffers the whole body for a blocking get.
        if (checkListener(listener)) {
            result = new AsyncResult(config, repeater, statistcs);
        } else {
            result = new AResult(config, repeater, statistcs);
        }

        Future<Response> future;
        // With no network, nothing is sent; the caller receives an ErrorFutureResponse built with
        // code -2.
        if (!NetworkStatusHelper.isNetworkAvailable()) {
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(TAG, seqNum, "[async]network unavailable " + NetworkStatusHelper.getNetworkDetail());
            }
            future = new ErrorFutureResponse(-2, repeater, statistcs);
        } else {
            future = AEngine.send(config, result);
        }

        return new ParcelableFutureResponse(future);
    }

    /**
     * True only when the remote listener reports a state that shares at least one bit with the
     * mask 0x17; a null listener or a RemoteException gives false.
     */
    private boolean checkListener(ParcelableNetworkListener listener) {
        boolean ret = false;
        if (listener != null) {
            int state;
            try {
                state = listener.getListenerState();
                if ((state & 0x17) != 0) {
                    ret = true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
