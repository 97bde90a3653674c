package anetwork.channel;

import anetwork.channel.aidl.DefaultFinishEvent;

import java.util.List;
import java.util.Map;

/**
 * Local listeners of an asynchronous request; a listener implements the ones it wants.
 */
public interface NetworkCallBack {

    interface FinishListener extends NetworkListener {
        void onFinished(DefaultFinishEvent event, Object context);
    }

    interface ProgressListener extends NetworkListener {
        void onDataReceived(int index, int total, byte[] data, Object context);
    }

    interface ResponseCodeListener extends NetworkListener {
        boolean onResponseCode(int code, Map<String, List<String>> headers, Object context);
    }
}
