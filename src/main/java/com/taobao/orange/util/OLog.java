package com.taobao.orange.util;

import android.util.Log;

/**
 * Log front of the Orange config SDK: a tag, a message and optional key/value pairs.
 */
public class OLog {

    private static final String PREFIX = "Orange.";

    public static void i(String tag, String msg, Object... kv) {
        Log.i(PREFIX + tag, format(msg, kv));
    }

    public static void e(String tag, String msg, Object... kv) {
        Log.e(PREFIX + tag, format(msg, kv));
    }

    /**
     * Appends each pair as " key:value". An odd last key gets an empty value, so ("m", "a", 1,
     * "b") gives "m a:1 b:".
     */
    private static String format(String msg, Object... kv) {
        // String.valueOf turns a null message into the text "null".
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        if (kv != null) {
            for (int i = 0; i < kv.length; i += 2) {
                sb.append(' ').append(kv[i]).append(':').append(i + 1 < kv.length ? kv[i + 1] : "");
            }
        }
        return sb.toString();
    }
}
