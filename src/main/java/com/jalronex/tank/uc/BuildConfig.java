package com.jalronex.tank.uc;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
