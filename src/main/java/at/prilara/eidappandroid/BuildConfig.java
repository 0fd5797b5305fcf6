package at.prilara.eidappandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "at.prilara.eidappandroid";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 21002;
  public static final String VERSION_NAME = "2.1.2-SNAPSHOT";
}
