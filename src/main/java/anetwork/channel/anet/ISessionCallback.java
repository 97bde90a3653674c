package anetwork.channel.anet;

/**
 * A stream callback that also hears its session's events.
 */
public interface ISessionCallback {
    /**
     * Hears the session's events, not only this stream's; ACallback ignores a null param.
     */
    void onSessionCallback(ASessionCallbackParam param);
}
