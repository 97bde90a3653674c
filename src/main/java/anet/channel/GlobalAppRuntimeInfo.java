package anet.channel;

import android.content.Context;

/**
 * The application context and app key that the connection layer runs with.
 */
public class GlobalAppRuntimeInfo {
    private static volatile Context context;
    private static volatile String appKey;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        // Keeps the application context when there is one, so a passed Activity is not held on to;
        // null clears it.
        context = c == null ? null : (c.getApplicationContext() != null ? c.getApplicationContext() : c);
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }
}
