package com.prironex.placemaker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prironex.placemaker";
  public static final String BUILD_TYPE = "release";
  public static final String mapsApiKey = "YOUR_MAPS_API_KEY";

  // Fields from the variant
  public static final String VERSION_NAME = "1.0.85";
  public static final int VERSION_CODE = 5847;
}
