/*
 * Keeps one error code per host in a static concurrent map shared by all threads; a later setError
 * for the same host overwrites the earlier code.
 */
package anetwork.channel.policy;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The last SPDY error code seen per host.
 */
public class SpdyErrorCache {
    private static final ConcurrentHashMap<String, Integer> errors = new ConcurrentHashMap<String, Integer>();

    public static void setError(String host, int errorCode) {
        // A null host is skipped because ConcurrentHashMap rejects null keys.
        if (host != null) {
            errors.put(host, errorCode);
        }
    }

    public static void clearError(String host) {
        if (host != null) {
            errors.remove(host);
        }
    }
}
