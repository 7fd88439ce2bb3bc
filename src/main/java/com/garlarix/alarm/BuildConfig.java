package com.garlarix.alarm;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.garlarix.alarm";
    public static final String BUILD_TYPE = "debug";
    public static final String DRIVER_PACKAGE = "com.garlarix.driver";
    public static final int VERSION_CODE = 250;
    public static final String VERSION_NAME = "0.1.25";
    // The system properties driver.url and login.url point runs and tests at the stubs/ dashboard.
    public static final String DRIVER_URL = System.getProperty("driver.url", "https://driver.haulage.example");
    public static final String LOGIN_URL = System.getProperty("login.url", "https://account.haulage.example");
}
