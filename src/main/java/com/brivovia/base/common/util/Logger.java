/*
 * A static wrapper over android.util.Log. A volatile flag, set through setIsLogDebug, gates debug
 * output, while error logs unconditionally.
 */
package com.brivovia.base.common.util;

import android.content.Context;
import android.util.Log;

/**
 * SDK log with String.format messages; debug lines only when debug logging is on.
 */
public class Logger {
    private static volatile boolean isLogDebug = false;

    public static void setIsLogDebug(Context context, Boolean isDebug) {
        // A null isDebug turns debug logging off.
        isLogDebug = Boolean.TRUE.equals(isDebug);
    }

    public static void debug(Context context, String tag, String format, Object... args) {
        if (isLogDebug) {
            Log.d(tag, format(format, args));
        }
    }

    public static void error(String tag, Throwable e, String format, Object... args) {
        Log.e(tag, format(format, args), e);
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments, the template is returned unchanged, so a literal % is never parsed,
        // and a null format gives "null".
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A mismatched format, such as "%d" given a String, throws an IllegalFormatException;
            // the raw template is logged instead.
            return format;
        }
    }
}
