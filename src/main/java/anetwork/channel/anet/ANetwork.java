/*
 * Builds its adapter around a new ANetworkDelegate, so SDK settings are initialised from the given
 * context.
 */
package anetwork.channel.anet;

import android.content.Context;

import anetwork.channel.aidl.adapter.RemoteNetworkAdapter;

/**
 * In-process Network over SPDY.
 */
public class ANetwork extends RemoteNetworkAdapter {

    public ANetwork(Context context) {
        super(new ANetworkDelegate(context), "ANet.ANetwork");
    }
}
