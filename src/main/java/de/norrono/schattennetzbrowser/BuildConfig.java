package de.norrono.schattennetzbrowser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.norrono.schattennetzbrowser";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  public static final String AUTH_BASE_URL = "https://appstore.vendor.example/api/mobile/";
  public static final String BROWSER_BASE_URL = "https://appstore.vendor.example/api/browser/";
  public static final String DEFAULT_HOME_URL = "https://vendor.example/";
}
