package anetwork.channel.anet;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.ParcelableRequest;

import mtopsdk.common.util.TBSdkLog;

/**
 * In-process Network over SPDY.
 */
public class ANetwork implements Network {
    private final ANetworkDelegate delegate;

    public ANetwork(Context context) {
        delegate = new ANetworkDelegate(context);
    }

    @Override
    public Response syncSend(Request request, Object context) {
        try {
            return delegate.syncSend(new ParcelableRequest(request));
        } catch (Exception e) {
            TBSdkLog.w("ANet.ANetwork", "[syncSend] failed", e);
            return null;
        }
    }
}
