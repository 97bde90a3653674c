package anetwork.channel.aidl.adapter;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;

import mtopsdk.common.util.TBSdkLog;

/**
 * In-process Network over one of the RemoteNetwork delegates.
 */
public abstract class RemoteNetworkAdapter implements Network {
    private final RemoteNetwork delegate;
    private final String tag;

    protected RemoteNetworkAdapter(RemoteNetwork delegate, String tag) {
        this.delegate = delegate;
        this.tag = tag;
    }

    @Override
    public Response syncSend(Request request, Object context) {
        try {
            return delegate.syncSend(new ParcelableRequest(request));
        } catch (Exception e) {
            TBSdkLog.w(tag, "[syncSend] failed", e);
            return null;
        }
    }
}
