package at.prilara.checklib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "at.prilara.checklib";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.0";
}
