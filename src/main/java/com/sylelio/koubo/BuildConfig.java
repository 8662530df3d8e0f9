package com.sylelio.koubo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sylelio.koubo";
    public static final String API_BASE = "https://api.example";
    public static final boolean USE_REAL_API = true;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.5.73";
    public static final int VERSION_CODE = 80;
}
