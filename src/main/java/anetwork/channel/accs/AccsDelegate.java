/*
 * Serves remote network calls over the ACCS protocol: each request becomes a RequestConfig and an
 * AccsTask, and its future is returned directly (asyncSend), blocked on (syncSend) or wrapped in a
 * ConnectionDelegate that also receives the listener callbacks (getConnection), with the last two
 * both going through asyncSend.
 */
package anetwork.channel.accs;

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
import anetwork.channel.degrade.FutureResult;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.NetworkSdkSetting;

import java.security.InvalidParameterException;

public class AccsDelegate extends RemoteNetwork.Stub {
    private static final String TAG = "ANet.AccsDelegate";

    public AccsDelegate(Context context) {
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) throws InvalidParameterException, RemoteException {

        NetworkResponse response = null;
        // A null listener puts the task in sync mode, so the future collects the whole response;
        // get is called with 20000, the same figure as the task's own timeout delay, and any
        // exception leaves the returned response null.
        ParcelableFuture future = asyncSend(request, null);
        try {
            response = future.get(20000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, final ParcelableNetworkListener callbackListener) {

        RequestConfig config = new RequestConfig(request, RequestConfig.PROTOCOL_ACCS);
        AccsTask task = new AccsTask(config, null, null, callbackListener);
        return new FutureResult(task.async());
    }

    @Override
    public Connection getConnection(ParcelableRequest request) throws RemoteException {
        ConnectionDelegate connDelegate = new ConnectionDelegate();
        ParcelableNetworkListenerWrapper listenerWrapper = new ParcelableNetworkListenerWrapper(connDelegate, null, null);
        // The delegate is both the listener's target and the returned connection, and it gets its
        // future only after the request has been started.
        connDelegate.setFuture(asyncSend(request, listenerWrapper));
        return connDelegate;
    }
}
