package com.taptap.sdk.achievement;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_MODE = BuildConfig.DEBUG;
  public static final String LIBRARY_PACKAGE_NAME = "com.taptap.sdk.achievement";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 405020000;
  public static final String VERSION_NAME = "4.5.2";
}
