package anetwork.channel.http;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.ParcelableRequest;

import mtopsdk.common.util.TBSdkLog;

/**
 * In-process Network over HTTP/1.1.
 */
public class HttpNetwork implements Network {
    private final HttpNetworkDelegate delegate;

    public HttpNetwork(Context context) {
        delegate = new HttpNetworkDelegate(context);
    }

    @Override
    public Response syncSend(Request request, Object context) {
        try {
            return delegate.syncSend(new ParcelableRequest(request));
        } catch (Exception e) {
            TBSdkLog.w("ANet.HttpNetwork", "[syncSend] failed", e);
            return null;
        }
    }
}
