package com.taobao.orange;

import android.text.TextUtils;

import com.taobao.orange.util.OLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Holds the Orange config index: the list of the app's configs that the CDN serves. A new index is
 * fetched from the CDN and taken only when its md5 matches the one the server announced.
 */
public class ConfigCenter {

    private static final String TAG = "ConfigCenter";

    /** Setting (system property): the scheme to fetch the CDN with instead of https, e.g. http for a CDN on this machine. */
    public static final String CDN_SCHEME_SETTING = "orange.cdn.scheme";

    private static final int TIMEOUT_MS = 10000;

    private static final ConfigCenter instance = new ConfigCenter();

    /**
     * Volatile, so readers on other threads see a new index without locking. It is replaced whole,
     * and only after the md5 check.
     */
    private volatile String index;

    public static ConfigCenter getInstance() {
        return instance;
    }

    /** The current index, or null before one was taken. */
    public String getIndex() {
        return index;
    }

    public void updateIndex(String url, String md5) {
        // An empty url or md5 leaves the current index unchanged.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            OLog.e(TAG, "updateIndex url or md5 empty", "url", url, "md5", md5);
            return;
        }
        String scheme = System.getProperty(CDN_SCHEME_SETTING);
        if (!TextUtils.isEmpty(scheme) && url.startsWith("https://")) {
            url = scheme + url.substring("https".length());
        }
        try {
            byte[] content = fetch(url);
            // A non-200 answer keeps the current index.
            if (content == null) {
                return;
            }
            String actual = md5Hex(content);
            // The comparison ignores case, so an upper-case announced md5 still matches.
            if (!actual.equalsIgnoreCase(md5)) {
                OLog.e(TAG, "updateIndex md5 mismatch", "url", url, "md5", md5, "actual", actual);
                return;
            }
            // The index text is decoded as UTF-8.
            index = new String(content, "UTF-8");
            OLog.i(TAG, "updateIndex done", "url", url, "md5", actual);
        } catch (Exception e) {
            // Network, read and decode failures are only logged, and the old index is kept.
            OLog.e(TAG, "updateIndex failed", "url", url, "error", e.toString());
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each stop after 10 s, so a stalled CDN cannot block the caller without
        // limit.
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                OLog.e(TAG, "updateIndex fetch failed", "url", url, "code", code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on every path, including the non-200 return and exceptions.
            conn.disconnect();
        }
    }

    private static String md5Hex(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros, so the digest is always 32 lower-case hex characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
