/*
 * Persists one NGDID in three places and keeps it in an in-memory cache: a local config file and a
 * global config file under external storage, plus Settings.System under the key "ngdid". loadNgdid
 * picks the first non-empty copy and rewrites the others to match, so a copy lost from one place
 * is restored from another. The single instance comes from getInstance, and the file paths are
 * fixed when it is constructed.
 */
package com.brivovia.base.ngdid;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

class NgdidStorage {
    private static final String settingKey = "ngdid";
    private static final String localConfigSuffix = ".NGSystemStorage/ngdid.conf";
    private static final String globalConfigSuffix = ".NGSystemStorage/Global/ngdid.conf";
    private String localConfigFile;
    private String globalConfigFile;
    /**
     * Empty means nothing has been loaded or saved yet; saveNgdid and loadNgdid both branch on
     * this.
     */
    private String cachedNgdid = "";
    private static volatile NgdidStorage instance;
    private static final String logTag = "NGDIDStroage";

    // Loads the config file if it exists, otherwise creates a new one.
    private ConfigStore openConfigStore(String configPath) {
        if (ConfigStore.exists(configPath)) {
            return ConfigStore.load(configPath);
        } else {
            return ConfigStore.create(configPath);
        }
    }

    private NgdidStorage() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null) {
            String sdRoot = externalStorageDirectory.getAbsolutePath();
            localConfigFile = sdRoot  + File.separator + localConfigSuffix;
            globalConfigFile = sdRoot  + File.separator + globalConfigSuffix;
        } else {
            // Without an external storage directory the paths fall back to /sdcard, e.g.
            // /sdcard/.NGSystemStorage/ngdid.conf.
            localConfigFile = "/sdcard/" + localConfigSuffix;
            globalConfigFile = "/sdcard/" + globalConfigSuffix;
        }
    }

    /**
     * The holder uses double-checked locking on the volatile instance.
     */
    public static NgdidStorage getInstance() {
        if (instance == null) {
            synchronized (NgdidStorage.class) {
                // The second check stops a thread that waited on the lock from creating another
                // instance.
                if (instance == null) {
                    instance = new NgdidStorage();
                }
            }
        }

        return instance;
    }

    /**
     * Stores the id only if none is cached yet and the argument is non-empty, writing the local
     * file, the global file and Settings.System, then returns true. Returns false when an id is
     * already cached, the argument is empty or a step throws.
     */
    public boolean saveNgdid(String ngdid) {
        try {
            if (TextUtils.isEmpty(cachedNgdid) && !TextUtils.isEmpty(ngdid)) {
                // The cache is set before the writes, so if a write throws, this id still stays
                // cached and later saves are refused.
                cachedNgdid = ngdid;
                ConfigStore cfg = openConfigStore(localConfigFile);
                if (cfg != null) {
                    cfg.setString(settingKey, ngdid);
                }

                cfg = openConfigStore(globalConfigFile);
                if (cfg != null) {
                    cfg.setString(settingKey, ngdid);
                }

                Settings.System.putString(NGDIDGenerator.getInstance().getContext().getContentResolver(), settingKey, ngdid);
                return true;
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_204);
        }

        return false;
    }

    /**
     * Returns the cached id at once if set; otherwise reads all three copies and prefers
     * Settings.System, then the local file, then the global file. Example: settings empty, local
     * "A", global "B" gives "A", after which Settings.System and the global file are rewritten to
     * "A".
     */
    public String loadNgdid() {
        try {
            if (TextUtils.isEmpty(cachedNgdid)) {
                Context context = NGDIDGenerator.getInstance().getContext();
                String settingsNgdid = Settings.System.getString(context.getContentResolver(), settingKey);
                String globalNgdid = null;
                ConfigStore globalCfg = openConfigStore(globalConfigFile);
                if (globalCfg != null) {
                    globalNgdid = globalCfg.getString(settingKey);
                }

                String localNgdid = null;
                ConfigStore localCfg = openConfigStore(localConfigFile);
                if (localCfg != null) {
                    localNgdid = localCfg.getString(settingKey);
                }

                if (!TextUtils.isEmpty(settingsNgdid)) {
                    cachedNgdid = settingsNgdid;
                } else {
                    if (!TextUtils.isEmpty(localNgdid)) {
                        cachedNgdid = localNgdid;
                    } else {
                        if (!TextUtils.isEmpty(globalNgdid)) {
                            cachedNgdid = globalNgdid;
                        }
                    }
                }

                // Only copies that differ are rewritten; if all three are empty, nothing is
                // written and "" is returned.
                if (!TextUtils.isEmpty(cachedNgdid)) {
                    if (!cachedNgdid.equals(settingsNgdid)) {
                        Settings.System.putString(context.getContentResolver(), settingKey, cachedNgdid);
                    }
                    if (localCfg != null && !cachedNgdid.equals(localNgdid)) {
                        localCfg.setString(settingKey, cachedNgdid);

                    }
                    if (globalCfg != null && !cachedNgdid.equals(globalNgdid)) {
                        globalCfg.setString(settingKey, cachedNgdid);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the cache keeps whatever was set before the exception, possibly "".
            Log.w(logTag, "BE: " + ErrorCode.BE_203);
        }
        return cachedNgdid;
    }

    /**
     * Deletes both config files and removes the setting by writing null, then resets the cache so
     * the next load reads storage again.
     */
    public void clearNgdid() {
        ConfigStore.delete(localConfigFile);
        ConfigStore.delete(globalConfigFile);
        Settings.System.putString(NGDIDGenerator.getInstance().getContext().getContentResolver(), settingKey, null);
        cachedNgdid = "";
    }

    /**
     * Unlike clearNgdid, calls ConfigStore.clear on the files instead of deleting them and stores
     * "" in Settings.System.
     */
    public void emptyNgdid() {
        ConfigStore.clear(localConfigFile);
        ConfigStore.clear(globalConfigFile);
        Settings.System.putString(NGDIDGenerator.getInstance().getContext().getContentResolver(), settingKey, "");
        cachedNgdid = "";
    }
}
