/*
 * Static response helpers shared by the SPDY callback and the HTTP connection code. Set-Cookie
 * values go into the WebView CookieManager. Content-Encoding and Content-Length are read through
 * HttpUtil's single-value header lookup. Gzip bodies are inflated wholly in memory, and request
 * headers are flattened into a map.
 */
package anetwork.channel.anet;

import android.webkit.CookieManager;

import anetwork.channel.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import anet.channel.util.HttpUtil;

import mtopsdk.common.util.TBSdkLog;

public class ResponseHelper {
    private static final String TAG = "ANet.ResponseHelper";

    /** Keeps each Set-Cookie of a response in the WebView cookie store under the URL. */
    public static void storeCookies(String url, Map<String, List<String>> headers, String seqNo) {
        if (url == null || headers == null) {
            return;
        }
        try {
            CookieManager cm = CookieManager.getInstance();
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // The key match ignores case, so "Set-Cookie" and "set-cookie" both count, and
                // each value of a multi-valued entry is stored separately.
                if ("set-cookie".equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
                    for (String cookie : e.getValue()) {
                        cm.setCookie(url, cookie);
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable is logged and swallowed, so cookie trouble never fails the response;
            // cookies stored before the failure stay.
            TBSdkLog.w(TAG, seqNo, "[storeCookies] error", t);
        }
    }

    /** True when the body is gzip-encoded. */
    public static boolean parseContentEncoding(Map<String, List<String>> headers) {
        String enc = HttpUtil.getSingleHeaderFieldByKey(headers, "Content-Encoding");
        // This is a substring test, so "x-gzip" and "gzip, br" also count as gzip.
        return enc != null && enc.toLowerCase().contains("gzip");
    }

    /** Content-Length, or 0 when absent or not a number. */
    public static int parseBodyLength(Map<String, List<String>> headers) {
        try {
            String len = HttpUtil.getSingleHeaderFieldByKey(headers, "Content-Length");
            // Surrounding spaces are trimmed: " 42 " gives 42. "abc", or a number beyond int
            // range, throws and gives 0.
            return len == null ? 0 : Integer.parseInt(len.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A null input gives null. Input that is not gzip makes the GZIPInputStream constructor throw
     * an IOException.
     */
    public static byte[] unGZip(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return HttpUtil.readAll(in);
        } finally {
            in.close();
        }
    }

    public static Map<String, String> headerListToMap(List<Header> headers) {
        Map<String, String> map = new HashMap<String, String>();
        if (headers != null) {
            for (Header h : headers) {
                // Null entries and nameless headers are skipped; with a repeated name the last
                // value wins, and null values are kept.
                if (h != null && h.getName() != null) {
                    map.put(h.getName(), h.getValue());
                }
            }
        }
        return map;
    }
}
