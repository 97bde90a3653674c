package com.taobao.wireless.security.adapter.common;

public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** True when no string is given or any of them is null or empty. */
    public static boolean hasEmpty(String... values) {
        if (values == null) {
            return true;
        }
        // A call with no arguments passes an empty array and gives false.
        for (String value : values) {
            if (value == null || value.length() == 0) {
                return true;
            }
        }
        return false;
    }
}
