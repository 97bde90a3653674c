package com.taobao.wireless.security.adapter;

import com.alibaba.wireless.security.open.SecException;

/**
 * Gateway into the SecurityGuard native library: every request is a numeric command with int,
 * string and object arguments.
 */
public class JNICLibrary {

    private static final String LIBRARY = "securityguard";

    private static JNICLibrary instance;

    private JNICLibrary() {
    }

    /**
     * Synchronized, so the library is loaded at most once. If loadLibrary throws, instance stays
     * null and the next call tries again.
     */
    public static synchronized JNICLibrary getInstance() {
        if (instance == null) {
            System.loadLibrary(LIBRARY);
            instance = new JNICLibrary();
        }
        return instance;
    }

    public native Object doCommandNative(int command, int[] intArgs, String[] strArgs, Object reserved, Object[] objArgs)
            throws SecException;
}
