package com.taobao.accs.utl;

import android.util.Log;

/**
 * Log front of the ACCS SDK: a tag, a message and optional key/value pairs, filtered by level.
 */
public class ALog {

    public enum Level {
        V, D, I, W, E, L
    }

    /**
     * Fixed at D, so V lines are never printed, while D and higher are.
     */
    private static final Level level = Level.D;

    public static boolean isPrintLog(Level l) {
        // A null level is never printed.
        return l != null && l.ordinal() >= level.ordinal();
    }

    public static void d(String tag, String msg, Object... kv) {
        if (isPrintLog(Level.D)) {
            Log.d(tag, format(msg, kv));
        }
    }

    private static String format(String msg, Object... kv) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        if (kv != null) {
            // Items are taken in pairs and a trailing odd item is dropped. For example, ("m", "a",
            // 1, "b") gives "m a:1".
            for (int i = 0; i + 1 < kv.length; i += 2) {
                sb.append(' ').append(kv[i]).append(':').append(kv[i + 1]);
            }
        }
        return sb.toString();
    }
}
