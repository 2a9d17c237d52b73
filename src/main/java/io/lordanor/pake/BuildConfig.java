package io.lordanor.pake;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "io.lordanor.pake.beta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0";
  public static final String PLAYER_ORIGIN = "https://www.player-origin.example";
  public static final String APP_ENVIRONMENT = "beta";
  public static final String SOURCE_SHA = "4337d9cc8bfd2d1ddef0b8635be6084b18d29c1b";
  public static final boolean SOURCE_DIRTY = false;
}
