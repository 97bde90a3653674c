/*
 * Keeps a Properties set in memory next to its File. load fills the set from the file, create
 * makes the parent directories and writes the empty set out, and setString rewrites the whole file
 * after each change. The static exists, delete and clear work on a path without an instance, and
 * clear empties an existing file by saving a fresh empty store over it.
 */
package com.brivovia.base.ngdid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A key/value file (java.util.Properties format); every change is written to the file at once.
 * load and create give null when the file can't be read or made.
 */
class ConfigStore {
    private final File file;
    private final Properties values = new Properties();

    private ConfigStore(File file) {
        this.file = file;
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static ConfigStore load(String path) {
        // A missing file raises FileNotFoundException, which is an IOException, so it also gives
        // null.
        ConfigStore store = new ConfigStore(new File(path));
        InputStream in = null;
        try {
            in = new FileInputStream(store.file);
            store.values.load(in);
            return store;
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static ConfigStore create(String path) {
        ConfigStore store = new ConfigStore(new File(path));
        File parent = store.file.getParentFile();
        // mkdirs is only tried when the parent is not already a directory, and a path with no
        // parent skips this step.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return null;
        }
        return store.save() ? store : null;
    }

    public static void delete(String path) {
        new File(path).delete();
    }

    public static void clear(String path) {
        if (exists(path)) {
            new ConfigStore(new File(path)).save();
        }
    }

    public String getString(String key) {
        return values.getProperty(key);
    }

    public void setString(String key, String value) {
        if (value == null) {
            // A null value removes the key, since Properties, being a Hashtable, rejects null
            // values.
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        // The whole set is written again, so each call costs a full rewrite of the file.
        save();
    }

    private boolean save() {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
