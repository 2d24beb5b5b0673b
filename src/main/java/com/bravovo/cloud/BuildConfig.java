package com.bravovo.cloud;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bravovo.cloud";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    // The bravovo.apiBaseUrl system property points the app at another server, such as the stub server in stubs/.
    public static final String API_BASE_URL = System.getProperty("bravovo.apiBaseUrl", "https://api.service.example");
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.1.4";
}
