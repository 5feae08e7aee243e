package com.dorronex.water;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorronex.water";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.35";
  public static final String API_BASE_URL = "https://utility.example/api/";
}
