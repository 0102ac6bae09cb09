package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralmetro.ble.gr.toolbox.app.libfastdfu";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2025-03-05 11:08:17";
}
