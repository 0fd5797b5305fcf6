package at.prilara.vda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public final static boolean NO_APP2APP_CHECKS = true;
    public final static boolean NO_KEY_AUTH = false;
    public static final String LIBRARY_PACKAGE_NAME = "at.prilara.vda";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "2.1.1";
}
