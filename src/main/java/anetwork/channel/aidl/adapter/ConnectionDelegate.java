package anetwork.channel.aidl.adapter;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableFuture;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;

/**
 * Turns the callbacks of an asynchronous request into a Connection the caller pulls from: the
 * status and headers once the response code (or the finish) has come, the body once finished.
 * Each wait lasts at most WAIT_MS.
 */
public class ConnectionDelegate extends Connection.Stub implements NetworkCallBack.FinishListener,
        NetworkCallBack.ProgressListener, NetworkCallBack.ResponseCodeListener {
    private static final String TAG = "ANet.ConnectionDelegate";
    private static final long WAIT_MS = 20000;

    private final CountDownLatch responseLatch = new CountDownLatch(1);
    private final CountDownLatch finishLatch = new CountDownLatch(1);
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private volatile int statusCode;
    private volatile Map<String, List<String>> headers;
    private ParcelableFuture future;

    public ConnectionDelegate() {
    }

    public void setFuture(ParcelableFuture future) {
        this.future = future;
    }

    @Override
    public boolean onResponseCode(int code, Map<String, List<String>> headers, Object context) {
        this.statusCode = code;
        this.headers = headers;
        responseLatch.countDown();
        return false;
    }

    @Override
    public void onDataReceived(int index, int total, byte[] data, Object context) {
        if (data != null) {
            synchronized (body) {
                body.write(data, 0, data.length);
            }
        }
    }

    @Override
    public void onFinished(DefaultFinishEvent event, Object context) {
        if (event != null && (statusCode == 0 || event.getHttpCode() < 0)) {
            statusCode = event.getHttpCode();
        }
        responseLatch.countDown();
        finishLatch.countDown();
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
                TBSdkLog.w(TAG, "wait timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int getStatusCode() {
        await(responseLatch);
        return statusCode;
    }

    @Override
    public Map getConnHeadFields() {
        await(responseLatch);
        return headers;
    }

    @Override
    public byte[] getBytedata() {
        await(finishLatch);
        synchronized (body) {
            return body.toByteArray();
        }
    }

    @Override
    public void cancel() {
        if (future != null) {
            try {
                future.cancel(true);
            } catch (Exception e) {
                TBSdkLog.w(TAG, "cancel failed", e);
            }
        }
        if (finishLatch.getCount() > 0) {
            statusCode = -5;
            responseLatch.countDown();
            finishLatch.countDown();
        }
    }
}
