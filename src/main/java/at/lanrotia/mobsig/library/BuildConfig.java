package at.lanrotia.mobsig.library;

// Auto-generated file. Do not modify!
public final class BuildConfig {
    /**
     * Whether the build type is debug or not.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** The application id of the library package. */
    public static final String LIBRARY_PACKAGE_NAME = "at.lanrotia.mobsig.library";

    /** The build type. */
    public static final String BUILD_TYPE = "debug";

    /** The version name of the library. */
    public static final String LANROTIA_VERSION_NAME = "2.9.40";
}
