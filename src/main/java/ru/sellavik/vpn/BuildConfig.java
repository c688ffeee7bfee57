package ru.sellavik.vpn;

/**
 * Build config for app package ru.sellavik.vpn.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.sellavik.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.8";
  public static final int VERSION_CODE = 25;
}
