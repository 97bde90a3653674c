/*
 * Callback for network status changes and for network quality changes, the latter given as a
 * NetworkSpeed value.
 */
package anetwork.channel.monitor;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.speed.NetworkSpeed;

public interface INetworkStatusListener {
    void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status);

    void onNetworkQualityChanged(NetworkSpeed speed);
}
