package com.cyretra.shanhaiwancheng;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cyretra.shanhaiwancheng.debug";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // The JVM system property server.url points the app at another server, such as a stand-in.
    public static final String SERVER_URL = System.getProperty("server.url", "https://tracking-server.example/");
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.0.6-debug";
}
