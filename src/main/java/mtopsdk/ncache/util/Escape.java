package mtopsdk.ncache.util;

import java.net.URLDecoder;

public class Escape {

    /**
     * A URL that arrives escaped as a whole ("http%3A%2F%2Fhost%2Fp") is unescaped; any other
     * string, or one that fails to decode, is returned as it is.
     */
    public static String tryDecodeUrl(String url) {
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http%3a") || lower.startsWith("https%3a")) {
            try {
                // Decoding also turns '+' into a space.
                return URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                return url;
            }
        }
        return url;
    }
}
