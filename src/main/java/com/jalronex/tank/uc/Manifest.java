/*
 * Declares the permission string for receiving push messages in this app's package.
 */
package com.jalronex.tank.uc;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.jalronex.tank.uc.permission.MIPUSH_RECEIVE";
    }
}
