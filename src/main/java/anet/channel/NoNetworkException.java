package anet.channel;

/**
 * No session can be made because the device has no network.
 */
public class NoNetworkException extends Exception {
    /**
     * Thrown by SessionCenter before any strategy is tried.
     */
    public NoNetworkException(String msg) {
        super(msg);
    }
}
