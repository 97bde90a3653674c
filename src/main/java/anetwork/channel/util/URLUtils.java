/*
 * Checks for an https URL by delegating to Android's URLUtil.isHttpsUrl.
 */
package anetwork.channel.util;

import android.webkit.URLUtil;

public class URLUtils {

    public static boolean isHttpsUrl(String url) {
        return URLUtil.isHttpsUrl(url);
    }
}
