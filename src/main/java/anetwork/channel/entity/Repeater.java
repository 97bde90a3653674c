/*
 * Each listener call is wrapped in a Runnable and sent through dispatch. A null listener drops
 * every call, and the handler picks the thread. RemoteExceptions are logged under seqNo and never
 * reach the caller. onDegrade returns a value, so it bypasses dispatch.
 */
package anetwork.channel.entity;

import android.os.Handler;
import android.os.RemoteException;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.bytes.ByteArray;
import anetwork.channel.monitor.Monitor;

import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * Passes a task's results on to its listener (on the handler's thread when there is one); a
 * finished request also reaches the quality counters of Monitor.
 */
public class Repeater {
    private static final String TAG = "ANet.Repeater";
    private final ParcelableNetworkListener listener;
    private final Handler handler;
    /**
     * Handed back unchanged to the listener with the response code.
     */
    private final ParcelableObject context;
    /**
     * Only tags log lines; null until setSeqNo is called.
     */
    private String seqNo;

    public Repeater(ParcelableNetworkListener listener, Handler handler, ParcelableObject context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    private void dispatch(final Runnable r) {
        if (listener == null) {
            return;
        }
        if (handler == null) {
            // Without a handler the listener runs before the call returns. Posted runnables run
            // later, so a passed buffer must stay unchanged until its runnable has run.
            r.run();
        } else {
            handler.post(r);
        }
    }

    public void onResponseCode(final int code, final Map<String, List<String>> headers) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    // The ParcelableHeader is built on the dispatching thread from the map
                    // reference passed in.
                    listener.onResponseCode(code, new ParcelableHeader(code, headers), context);
                } catch (RemoteException e) {
                    TBSdkLog.w(TAG, seqNo, "[onResponseCode]", e);
                }
            }
        });
    }

    public void onDataReceiveSize(final int index, final int total, final ByteArray data) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    // toBytes runs inside the runnable, so the copy is made when the runnable
                    // runs, not when the chunk arrives.
                    listener.onDataReceived(index, total, data == null ? null : data.toBytes());
                } catch (RemoteException e) {
                    TBSdkLog.w(TAG, seqNo, "[onDataReceiveSize]", e);
                }
            }
        });
    }

    public void onFinish(final DefaultFinishEvent event) {
        if (event != null) {
            // Monitor gets the statistics on the caller's thread even when there is no listener,
            // and before the listener hears of the end.
            Monitor.report(event.getStatisticData());
        }
        dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onFinished(event);
                } catch (RemoteException e) {
                    TBSdkLog.w(TAG, seqNo, "[onFinish]", e);
                }
            }
        });
    }

    /**
     * Asks the listener to send the request another way after a SPDY failure; true when it does.
     * Runs on the caller's thread, since the answer is needed at once.
     */
    public boolean onDegrade(int errorCode, String host, String ip, int port) {
        // Without a listener nobody can take over the request, so the answer is no.
        if (listener == null) {
            return false;
        }
        try {
            return listener.onDegrade(errorCode, host, ip, port);
        } catch (RemoteException e) {
            TBSdkLog.w(TAG, seqNo, "[onDegrade]", e);
            return false;
        }
    }
}
