package anet.channel.strategy;

/**
 * The host a connection event concerns.
 */
public class EventTarget {
    public String host;

    /**
     * The host is kept as given, null included.
     */
    public EventTarget(String host) {
        this.host = host;
    }
}
