// Stand-in for the ACCS push SDK's entry point (Alibaba ACCS, not available here). There is no push connection:
// it keeps what the app gives it (app key, channel, receiver, user, login info, mode, services) and answers the
// receiver's callbacks at once with success (error code 0).
package com.taobao.accs;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class ACCSManager {
    private static String appKey;
    private static String appSecret;
    private static String ttid;
    private static IAppReceiver appReceiver;
    private static String userId;
    private static ILoginInfo loginInfo;
    private static int mode;
    private static final Set<String> services = new LinkedHashSet<String>();

    public static void bindApp(Context context, String appKey, String ttid, IAppReceiver receiver) {
        bindApp(context, appKey, null, ttid, receiver);
    }

    public static void bindApp(Context context, String appKey, String appSecret, String ttid, IAppReceiver receiver) {
        synchronized (ACCSManager.class) {
            ACCSManager.appKey = appKey;
            ACCSManager.appSecret = appSecret;
            ACCSManager.ttid = ttid;
            ACCSManager.appReceiver = receiver;
        }
        if (receiver != null) {
            receiver.onBindApp(0);
        }
    }

    public static void unbindApp(Context context) {
        IAppReceiver receiver;
        synchronized (ACCSManager.class) {
            receiver = appReceiver;
            appKey = null;
            appSecret = null;
            ttid = null;
            appReceiver = null;
        }
        if (receiver != null) {
            receiver.onUnbindApp(0);
        }
    }

    public static void bindUser(Context context, String user) {
        IAppReceiver receiver;
        synchronized (ACCSManager.class) {
            userId = user;
            receiver = appReceiver;
        }
        if (receiver != null) {
            receiver.onBindUser(user, 0);
        }
    }

    public static void unbindUser(Context context) {
        IAppReceiver receiver;
        synchronized (ACCSManager.class) {
            userId = null;
            receiver = appReceiver;
        }
        if (receiver != null) {
            receiver.onUnbindUser(0);
        }
    }

    public static synchronized void setLoginInfoImpl(Context context, ILoginInfo info) {
        loginInfo = info;
    }

    public static synchronized void setMode(Context context, int envMode) {
        mode = envMode;
    }

    public static synchronized void bindService(Context context, String serviceId) {
        services.add(serviceId);
    }

    public static synchronized void unbindService(Context context, String serviceId) {
        services.remove(serviceId);
    }

    // What the stand-in was given, for a look from outside.
    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized String getAppSecret() {
        return appSecret;
    }

    public static synchronized String getTtid() {
        return ttid;
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized ILoginInfo getLoginInfo() {
        return loginInfo;
    }

    public static synchronized int getMode() {
        return mode;
    }

    public static synchronized Set<String> getServices() {
        return new LinkedHashSet<String>(services);
    }
}
