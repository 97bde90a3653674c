/*
 * Serves the RemoteNetwork binder interface by turning each ParcelableRequest into an HTTP/1.1
 * HttpTask. syncSend runs the task on the calling thread, asyncSend queues it and returns a
 * parcelable future, and getConnection builds on asyncSend so the caller reads the response
 * through a ConnectionDelegate. The constructor initializes NetworkSdkSetting with the given
 * context before any request is handled.
 */
package anetwork.channel.http;

import android.content.Context;
import android.os.RemoteException;

import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.aidl.adapter.ConnectionDelegate;
import anetwork.channel.aidl.adapter.ParcelableNetworkListenerWrapper;
import anetwork.channel.entity.RequestConfig;

import java.security.InvalidParameterException;

public class HttpNetworkDelegate extends RemoteNetwork.Stub {
    private static final String TAG = "ANet.HttpNetworkDelegate";

    public HttpNetworkDelegate(Context context){
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) throws InvalidParameterException, RemoteException {
        HttpTask task = buildTask(request, null);
        return task.sync();
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) {
        HttpTask task = buildTask(request, listener);
        return task.async();
    }

    @Override
    public Connection getConnection(ParcelableRequest request) throws RemoteException {
        ConnectionDelegate connDelegate = new ConnectionDelegate();
        // The wrapper forwards listener callbacks into connDelegate, so the connection object is
        // fed by the async task's events; the two trailing nulls are passed through as they are.
        ParcelableNetworkListenerWrapper listenerWrapper = new ParcelableNetworkListenerWrapper(connDelegate, null, null);
        // The future is stored only after asyncSend has queued the task, so connDelegate holds
        // both the callback stream and the handle to that task.
        connDelegate.setFuture(asyncSend(request, listenerWrapper));
        return connDelegate;
    }

    private HttpTask buildTask(ParcelableRequest request, ParcelableNetworkListener listener){
        // Every request is fixed to HTTP/1.1 here whatever the send mode; the task gets no user
        // context or handler, only the listener, which is null for syncSend.
        RequestConfig config = new RequestConfig(request, RequestConfig.PROTOCOL_HTTP_1_1);
        return new HttpTask(config, null, null, listener);
    }
}
