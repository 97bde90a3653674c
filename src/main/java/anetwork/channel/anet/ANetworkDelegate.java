/*
 * Turns each binder call into an ATask over a SPDY RequestConfig. syncSend blocks for a
 * NetworkResponse, and asyncSend returns the task's future. getConnection feeds an async send's
 * events into a ConnectionDelegate.
 */
package anetwork.channel.anet;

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
import anetwork.channel.http.NetworkSdkSetting;

/**
 * Binder-side implementation of the remote network interface over SPDY; every request runs as an
 * ATask.
 */
public class ANetworkDelegate extends RemoteNetwork.Stub {

    public ANetworkDelegate(Context context) {
        // Settings are initialised once per delegate, before any request can be built.
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) throws RemoteException {
        // A null listener means results reach the caller only through this return value.
        return (NetworkResponse) buildTask(request, null).sync();
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) throws RemoteException {
        return buildTask(request, listener).async();
    }

    @Override
    public Connection getConnection(ParcelableRequest request) throws RemoteException {
        ConnectionDelegate connDelegate = new ConnectionDelegate();
        // The send starts before setFuture runs, so connDelegate may receive events before it
        // holds its future.
        ParcelableNetworkListenerWrapper listenerWrapper = new ParcelableNetworkListenerWrapper(connDelegate, null, null);
        connDelegate.setFuture(asyncSend(request, listenerWrapper));
        return connDelegate;
    }

    private ATask buildTask(ParcelableRequest request, ParcelableNetworkListener listener) {
        // Context and handler are both null, so the task's repeater calls the listener on whatever
        // thread delivers each event.
        return new ATask(new RequestConfig(request, RequestConfig.PROTOCOL_SPDY), null, null, listener);
    }
}
