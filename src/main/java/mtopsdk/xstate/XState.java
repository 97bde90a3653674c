package mtopsdk.xstate;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state values shared by the SDK (background flag, server time offset, tokens).
 */
public class XState {
    public static final String KEY_APP_BACKGROUND = "appBackground";
    /** server time minus device time, in seconds */
    public static final String KEY_TIME_OFFSET = "t_offset";

    private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();

    public static void setValue(String key, String value) {
        if (key == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so a null value removes the key; getValue then
        // returns null as for a key never set.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static String getValue(String key) {
        // A null key gives null, where ConcurrentHashMap would throw.
        return key == null ? null : values.get(key);
    }

    public static boolean isAppBackground() {
        // Only the exact string "true" counts. An absent value or "TRUE" means foreground.
        return "true".equals(values.get(KEY_APP_BACKGROUND));
    }

    public static String getTimeOffset() {
        // The string as stored, or null if never set.
        return values.get(KEY_TIME_OFFSET);
    }
}
