package anet.channel;

/**
 * No connection strategy is known for the host.
 */
public class NoAvailStrategyException extends Exception {
    /**
     * Thrown by SessionCenter when the host's strategy list is null or empty.
     */
    public NoAvailStrategyException(String msg) {
        super(msg);
    }
}
