/*
 * Wraps an HttpNetworkDelegate for the context in RemoteNetworkAdapter, with "ANet.HttpNetwork" as
 * the name handed to the adapter.
 */
package anetwork.channel.http;

import android.content.Context;

import anetwork.channel.aidl.adapter.RemoteNetworkAdapter;

/**
 * In-process Network over HTTP/1.1.
 */
public class HttpNetwork extends RemoteNetworkAdapter {

    public HttpNetwork(Context context) {
        super(new HttpNetworkDelegate(context), "ANet.HttpNetwork");
    }
}
