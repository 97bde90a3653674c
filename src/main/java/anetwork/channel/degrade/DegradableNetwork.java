package anetwork.channel.degrade;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.ParcelableRequest;

import mtopsdk.common.util.TBSdkLog;

/**
 * In-process Network that sends by SPDY first and by HTTP after a SPDY failure.
 */
public class DegradableNetwork implements Network {
    private final DegradableNetworkDelegate delegate;

    public DegradableNetwork(Context context) {
        delegate = new DegradableNetworkDelegate(context);
    }

    @Override
    public Response syncSend(Request request, Object context) {
        try {
            return delegate.syncSend(new ParcelableRequest(request));
        } catch (Exception e) {
            TBSdkLog.w("ANet.DegradableNetwork", "[syncSend] failed", e);
            return null;
        }
    }
}
