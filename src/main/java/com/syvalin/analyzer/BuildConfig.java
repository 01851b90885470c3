package com.syvalin.analyzer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.syvalin.analyzer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "4.0.43";
}
