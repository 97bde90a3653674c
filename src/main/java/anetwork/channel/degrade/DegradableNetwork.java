package anetwork.channel.degrade;

import android.content.Context;

import anetwork.channel.aidl.adapter.RemoteNetworkAdapter;

/**
 * In-process Network that sends by SPDY first and by HTTP after a SPDY failure.
 */
public class DegradableNetwork extends RemoteNetworkAdapter {

    /**
     * Each instance makes its own DegradableNetworkDelegate from the context.
     */
    public DegradableNetwork(Context context) {
        super(new DegradableNetworkDelegate(context), "ANet.DegradableNetwork");
    }
}
