package com.lanterel.hdsg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanterel.hdsg";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.449";
  public static final int VERSION_CODE = 157;
}
