package com.talvirio.sdk.ads.adapters.admob;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.talvirio.sdk.ads.adapters.admob";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.talvirio.sdk.ads.adapters.admob";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 451;
  public static final String VERSION_NAME = "21.4.0.1";

  public static final Boolean LOG_DEBUG = Boolean.parseBoolean("false"); 
}
