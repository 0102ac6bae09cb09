package com.ralmetro.ble.gr.libdfu;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.ralmetro.ble.gr.libdfu";
    public static final String BUILD_TIME = "2025-03-05 11:08:17";
}
