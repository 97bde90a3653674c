/*
 * An AIDL stub that forwards each callback to a delegate listener when there is one. With no
 * delegate, data and finish events are dropped and both boolean callbacks answer false. The
 * listener state is read from the delegate once, during construction, and getListenerState
 * afterwards returns that cached value rather than asking the delegate again.
 */
package anetwork.channel.util;

import android.os.RemoteException;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;

/**
 * Passes every callback on to the wrapped listener, which may be null (a request nobody listens
 * to). Subclasses change single callbacks; state starts as the wrapped listener's state.
 */
public class CommonNetworkListener extends ParcelableNetworkListener.Stub {
    protected final ParcelableNetworkListener delegate;
    protected int state;

    public CommonNetworkListener(ParcelableNetworkListener delegate) {
        this.delegate = delegate;
        // State is read here, once; later changes in the delegate's state are not seen.
        initState();
    }

    protected void initState() {
        state = 0;
        if (delegate != null) {
            try {
                // This is a binder call when the delegate lives in another process.
                state = delegate.getListenerState();
            } catch (RemoteException e) {
                // A failed remote call falls back to state 0, the same as having no delegate.
                state = 0;
            }
        }
    }

    @Override
    public void onDataReceived(int index, int total, byte[] data) throws RemoteException {
        if (delegate != null) {
            delegate.onDataReceived(index, total, data);
        }
    }

    @Override
    public void onFinished(DefaultFinishEvent event) throws RemoteException {
        if (delegate != null) {
            delegate.onFinished(event);
        }
    }

    @Override
    public boolean onResponseCode(int code, ParcelableHeader header, ParcelableObject context) throws RemoteException {
        // False without a delegate; otherwise the delegate's answer.
        return delegate != null && delegate.onResponseCode(code, header, context);
    }

    @Override
    public boolean onDegrade(int errorCode, String host, String ip, int port) throws RemoteException {
        return delegate != null && delegate.onDegrade(errorCode, host, ip, port);
    }

    @Override
    public int getListenerState() {
        // The value cached by initState, or whatever a subclass stored since.
        return state;
    }
}
