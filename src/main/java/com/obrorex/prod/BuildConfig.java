package com.obrorex.prod;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bz52.aa017";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.1.4.0";
  public static final int VERSION_CODE = 173347565;
}
