/*
 * Each log call goes through one of four level methods. Each method checks the shared minimum
 * level before it formats the message and writes it to the Android log. The shorter overloads only
 * fill in a null sequence number or throwable and then delegate. The minimum level is a single
 * volatile static field, so a setLogEnable call from any thread affects all later calls.
 */
package mtopsdk.common.util;

import android.util.Log;

/**
 * Log front of the network SDK: writes to the Android log with an optional sequence number,
 * filtered by a minimum level.
 */
public class TBSdkLog {

    public enum LogEnable {
        DebugEnable, InfoEnable, WarnEnable, ErrorEnable
    }

    /**
     * Defaults to DebugEnable, the lowest ordinal, so everything is logged until a higher level is
     * set.
     */
    private static volatile LogEnable logEnable = LogEnable.DebugEnable;

    public static void setLogEnable(LogEnable level) {
        if (level != null) {
            logEnable = level;
        }
    }

    public static boolean isLogEnable(LogEnable level) {
        // Compares enum ordinals. With the minimum at WarnEnable (2), InfoEnable (1) is dropped
        // and ErrorEnable (3) passes. A null level is never enabled.
        return level != null && level.ordinal() >= logEnable.ordinal();
    }

    private static String format(String seqNo, String msg) {
        // Without a sequence number, a null message prints as "null". With seqNo "7" and msg "x"
        // the line reads "[seq:7]x".
        return seqNo == null ? String.valueOf(msg) : "[seq:" + seqNo + "]" + msg;
    }

    public static void d(String tag, String msg) {
        d(tag, null, msg);
    }

    public static void d(String tag, String seqNo, String msg) {
        if (isLogEnable(LogEnable.DebugEnable)) {
            Log.d(tag, format(seqNo, msg));
        }
    }

    public static void i(String tag, String msg) {
        i(tag, null, msg);
    }

    public static void i(String tag, String seqNo, String msg) {
        if (isLogEnable(LogEnable.InfoEnable)) {
            Log.i(tag, format(seqNo, msg));
        }
    }

    public static void w(String tag, String msg) {
        w(tag, null, msg, null);
    }

    public static void w(String tag, String seqNo, String msg) {
        w(tag, seqNo, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        w(tag, null, msg, t);
    }

    public static void w(String tag, String seqNo, String msg, Throwable t) {
        if (isLogEnable(LogEnable.WarnEnable)) {
            Log.w(tag, format(seqNo, msg), t);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, null, msg, null);
    }

    public static void e(String tag, String seqNo, String msg) {
        e(tag, seqNo, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        e(tag, null, msg, t);
    }

    public static void e(String tag, String seqNo, String msg, Throwable t) {
        if (isLogEnable(LogEnable.ErrorEnable)) {
            Log.e(tag, format(seqNo, msg), t);
        }
    }
}
