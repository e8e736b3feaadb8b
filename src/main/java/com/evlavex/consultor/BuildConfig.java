package com.evlavex.consultor;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.evlavex.consultor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.5.0";
    public static final String UPDATE_BASE_URL = "https://updates.example";
}
