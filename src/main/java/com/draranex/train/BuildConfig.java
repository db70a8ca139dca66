package com.draranex.train;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.draranex.train";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean LOG_DEBUG = true;
    public static final int VERSION_CODE = 2022120500;
    public static final String VERSION_NAME = "1.0.4";
}
