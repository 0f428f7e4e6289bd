package com.calvinor.flat;

/**
 * Build-generated constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calvinor.flat";
    public static final String UPDATE_ABI = "arm64-v8a";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "0.1.30";
    public static final boolean DEBUG = false;
}
