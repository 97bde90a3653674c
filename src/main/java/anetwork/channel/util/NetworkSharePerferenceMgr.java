/*
 * Keeps int settings in a private SharedPreferences store reached through
 * NetworkSdkSetting.context. Until NetworkSdkSetting.init sets that context, put does nothing and
 * get returns -1.
 */
package anetwork.channel.util;

import android.content.Context;
import android.content.SharedPreferences;

import anetwork.channel.http.NetworkSdkSetting;

/**
 * Integer settings of the network SDK in the app's private preferences; -1 stands for "unset".
 */
public class NetworkSharePerferenceMgr {
    private static final String STORE = "anetwork_setting";

    private static SharedPreferences prefs() {
        Context context = NetworkSdkSetting.context;
        return context == null ? null : context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static void put(String key, int value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            // commit writes synchronously on the calling thread.
            sp.edit().putInt(key, value).commit();
        }
    }

    public static Object get(String key) {
        SharedPreferences sp = prefs();
        // The boxed Integer is returned as Object; -1 means the key is unset or there is no
        // context.
        return sp == null ? -1 : sp.getInt(key, -1);
    }
}
