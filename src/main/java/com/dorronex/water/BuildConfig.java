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
  // The two URLs can be pointed elsewhere (the tests and the start use the local API stand-in)
  // through system properties; without them the shipped addresses apply.
  public static final String API_BASE_URL = System.getProperty("water.apiBaseUrl", "https://utility.example/api/");
  public static final String TARIFF_PDF_URL = System.getProperty("water.tariffPdfUrl", "https://water.example/dl/water-charges.pdf");
}
