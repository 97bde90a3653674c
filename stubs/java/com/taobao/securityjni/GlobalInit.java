/*
 * Stand-in for the security SDK's global init (com.taobao.securityjni.GlobalInit): it keeps the global app key; the
 * SecurityGuard library itself is loaded by JNICLibrary when first used.
 */
package com.taobao.securityjni;

import android.content.Context;

public class GlobalInit {

    private static volatile String globalAppKey;

    public static void SetGlobalAppKey(String appKey) {
        globalAppKey = appKey;
    }

    public static boolean GlobalSecurityInitAsyncSo(Context ctx) {
        return ctx != null;
    }
}
