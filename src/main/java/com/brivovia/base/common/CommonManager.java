package com.brivovia.base.common;

import android.content.Context;

/**
 * Common layer of the brivovia SDKs: keeps the application context and the WSG (security guard) app key
 * that the SDKs are started with.
 */
public class CommonManager {
    private static Context appContext;
    private static String appKey;

    public static void init(Context context, String wsgAppKey) {
        // Keeps only the application context, so no Activity is held. null stays null.
        appContext = context == null ? null : context.getApplicationContext();
        appKey = wsgAppKey;
    }
}
