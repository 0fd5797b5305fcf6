package at.prilara.oegvat;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "at.prilara.oegvat";
    public static final String BUILD_TYPE = "debug";
    public static final boolean NO_PINNING = true;
    public static final boolean NO_KEY_AUTH = false;
    public static final boolean NO_ROOT_CHECKS = true;
    public static final String VERSION_NAME = "2.1.1";
}
