package com.melvarex.lemondedumulticoque;

/**
 * Automatic field class. <b>Do not modify</b>.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvarex.lemondedumulticoque";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5";
  // Fields from default config.
  public static final int VERSION_CODE = 255;
}
