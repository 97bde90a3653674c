/*
 * Reads and writes string config values in a private SharedPreferences file. The stored key joins
 * an optional prefix with the key.
 */
package mtopsdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Config items kept in a SharedPreferences file (storeName) under keyPrefix + key.
 */
public class ConfigStoreManager {
    private static final ConfigStoreManager instance = new ConfigStoreManager();

    public static ConfigStoreManager getInstance() {
        return instance;
    }

    public String getConfigItem(Context context, String storeName, String keyPrefix, String key) {
        // A missing context, store name or key gives null without touching storage.
        if (context == null || storeName == null || key == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        // A null prefix uses the key alone; prefix "mtop_" with key "ttid" reads "mtop_ttid". An
        // absent entry gives null.
        return sp.getString(keyPrefix == null ? key : keyPrefix + key, null);
    }

    public boolean saveConfigItem(Context context, String storeName, String keyPrefix, String key, String value) {
        if (context == null || storeName == null || key == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        // commit writes at once and reports success. A null value removes the key instead of
        // storing a value.
        return sp.edit().putString(keyPrefix == null ? key : keyPrefix + key, value).commit();
    }
}
