/*
 * Declares the permission string for the location service as a constant.
 */
package com.jalronex.x.uc;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
