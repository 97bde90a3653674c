package com.ut.mini.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device facts UT sends with its events; here the network access type.
 */
public class UTMCDevice {

    /**
     * volatile so a value written by updateNetworkStatus on one thread is seen by getAccess on
     * another.
     */
    private static volatile String access = "Unknown";

    /** Reads the active network: "Wi-Fi", "2G/3G" (mobile), "Unknown" for another type, "" when offline. */
    public static void updateNetworkStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager is treated the same as having no network.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Offline yields "", not "Unknown", so callers can tell no network apart from an
            // unrecognised type.
            if (info == null || !info.isConnected()) {
                access = "";
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                access = "Wi-Fi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                access = "2G/3G";
            } else {
                access = "Unknown";
            }
        } catch (Exception e) {
            access = "Unknown";
        }
    }

    public static String getAccess() {
        return access;
    }
}
