package anet.channel.util;

import android.util.Log;

/**
 * Log facade of the connection layer: a message, the sequence number of the request or session
 * it belongs to, and key/value pairs.
 */
public class ALog {
    public static final int LEVEL_V = 0;
    public static final int LEVEL_D = 1;
    public static final int LEVEL_I = 2;
    public static final int LEVEL_W = 3;
    public static final int LEVEL_E = 4;

    private static final String TAG = "awcn";

    private static volatile int level = LEVEL_D;

    public static void setLevel(int l) {
        level = l;
    }

    public static boolean isPrintLog(int l) {
        return l >= level;
    }

    public static void d(String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_D)) {
            Log.d(TAG, format(msg, seq, kv));
        }
    }

    public static void i(String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_I)) {
            Log.i(TAG, format(msg, seq, kv));
        }
    }

    public static void w(String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_W)) {
            Log.w(TAG, format(msg, seq, kv));
        }
    }

    public static void e(String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_E)) {
            Log.e(TAG, format(msg, seq, kv));
        }
    }

    public static void e(String msg, String seq, Throwable t, Object... kv) {
        if (isPrintLog(LEVEL_E)) {
            Log.e(TAG, format(msg, seq, kv), t);
        }
    }

    private static String format(String msg, String seq, Object... kv) {
        StringBuilder sb = new StringBuilder();
        if (seq != null) {
            sb.append('[').append(seq).append(']');
        }
        if (msg != null) {
            sb.append(msg);
        }
        if (kv != null) {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                sb.append(i == 0 ? " " : ",").append(kv[i]).append(':').append(kv[i + 1]);
            }
            if (kv.length % 2 == 1) {
                sb.append(' ').append(kv[kv.length - 1]);
            }
        }
        return sb.toString();
    }
}
