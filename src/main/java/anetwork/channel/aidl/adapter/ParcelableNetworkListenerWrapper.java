package anetwork.channel.aidl.adapter;

import android.os.Handler;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkListener;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;

/**
 * A local NetworkListener seen as a ParcelableNetworkListener. getListenerState tells which
 * callbacks the listener takes: 1 finish, 2 data, 4 response code. With a handler the callbacks
 * run on its thread.
 */
public class ParcelableNetworkListenerWrapper extends ParcelableNetworkListener.Stub {
    public static final int STATE_FINISH = 1;
    public static final int STATE_PROGRESS = 2;
    public static final int STATE_RESPONSE_CODE = 4;

    private final NetworkListener listener;
    private final Handler handler;
    private final Object context;

    public ParcelableNetworkListenerWrapper(NetworkListener listener, Handler handler, Object context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
    }

    private void dispatch(Runnable r) {
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    @Override
    public void onDataReceived(final int index, final int total, final byte[] data) {
        if (listener instanceof NetworkCallBack.ProgressListener) {
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ((NetworkCallBack.ProgressListener) listener).onDataReceived(index, total, data, context);
                }
            });
        }
    }

    @Override
    public void onFinished(final DefaultFinishEvent event) {
        if (listener instanceof NetworkCallBack.FinishListener) {
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ((NetworkCallBack.FinishListener) listener).onFinished(event, context);
                }
            });
        }
    }

    @Override
    public boolean onResponseCode(final int code, final ParcelableHeader header, ParcelableObject userContext) {
        if (listener instanceof NetworkCallBack.ResponseCodeListener) {
            dispatch(new Runnable() {
                @Override
                public void run() {
                    ((NetworkCallBack.ResponseCodeListener) listener).onResponseCode(code,
                            header == null ? null : header.getHeader(), context);
                }
            });
        }
        return false;
    }

    @Override
    public boolean onDegrade(int errorCode, String host, String ip, int port) {
        return false;
    }

    @Override
    public int getListenerState() {
        int state = 0;
        if (listener instanceof NetworkCallBack.FinishListener) {
            state |= STATE_FINISH;
        }
        if (listener instanceof NetworkCallBack.ProgressListener) {
            state |= STATE_PROGRESS;
        }
        if (listener instanceof NetworkCallBack.ResponseCodeListener) {
            state |= STATE_RESPONSE_CODE;
        }
        return state;
    }
}
