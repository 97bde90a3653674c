package com.alibaba.wireless.security.open.statickeyencrypt;

public final class SeedKeyResolver {

    private SeedKeyResolver() {
    }

    /**
     * The seed key names itself: the native side derives the key from it. Blank gives null.
     */
    public static String resolve(String seedKey) {
        if (seedKey == null || seedKey.trim().length() == 0) {
            return null;
        }
        // Surrounding whitespace is dropped, e.g. " k1 " gives "k1".
        return seedKey.trim();
    }
}
