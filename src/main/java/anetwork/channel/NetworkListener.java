package anetwork.channel;

/**
 * Marker of the local listeners in NetworkCallBack that a ParcelableNetworkListenerWrapper carries.
 */
public interface NetworkListener {
}
