package anet.channel.entity;

/**
 * A successful connect, with the time it took in ms.
 */
public class ConnectedEvent extends Event {
    public long mConnectedTime;

    /**
     * HttpSession passes 0 when it reports success without opening a socket.
     */
    public ConnectedEvent(long connectedTime) {
        this.mConnectedTime = connectedTime;
    }
}
