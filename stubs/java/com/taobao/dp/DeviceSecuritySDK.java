/*
 * Stand-in for the device security SDK (com.taobao.dp.DeviceSecuritySDK) that makes the UMID device token.
 * Here the token is the MD5 of the app key and the device's ANDROID_ID, computed on a background thread; result code
 * 200 on success, 400 without an app key.
 */
package com.taobao.dp;

import android.content.Context;
import android.provider.Settings;

import com.taobao.dp.client.IInitResultListener;

import java.security.MessageDigest;

public class DeviceSecuritySDK {

    private static DeviceSecuritySDK instance;

    private final Context context;

    private DeviceSecuritySDK(Context context) {
        this.context = context;
    }

    public static synchronized DeviceSecuritySDK getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceSecuritySDK(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void initAsync(final String appKey, int env, Object reserved, final IInitResultListener listener) {
        new Thread("DeviceSecuritySDK") {
            public void run() {
                String token = null;
                int code = 400;
                if (appKey != null && appKey.length() > 0) {
                    try {
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        byte[] md5 = MessageDigest.getInstance("MD5").digest((appKey + ":" + androidId).getBytes("UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        for (byte b : md5) {
                            sb.append(String.format("%02x", b & 0xff));
                        }
                        token = sb.toString();
                        code = 200;
                    } catch (Exception e) {
                        code = 500;
                    }
                }
                if (listener != null) {
                    listener.onInitFinished(token, code);
                }
            }
        }.start();
    }
}
