package mtopsdk.common.util;

/**
 * Switches the server may push; the values here are the defaults until it does.
 */
public class RemoteConfig {
    private static final RemoteConfig instance = new RemoteConfig();

    /** keep-alive ping interval in seconds */
    public int keepAliveInterval = 45;
    /**
     * These have the same names as LocalConfig's switches but are held separately.
     */
    public boolean enableSpdy = true;
    public boolean enableSsl = true;
    /** requests between two saves of the traffic counters */
    public int persistTrafficThreshold = 30;

    public static RemoteConfig getInstance() {
        return instance;
    }
}
