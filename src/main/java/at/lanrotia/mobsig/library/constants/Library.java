package at.lanrotia.mobsig.library.constants;

import android.content.Context;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;

/**
 * Identification of this library build towards the signature server.
 */
public final class Library {

    /** platform marker of the version key */
    public static final String PLATFORM = "android";

    private static final String SEPARATOR = ":";

    private Library() {
    }

    /**
     * The version key sent in the VersKey tag of every outer command:
     * "android:&lt;library version&gt;:&lt;package name of the host app&gt;", for example
     * "android:2.9.40:at.prilara.eidappandroid". The server can tell from it which library
     * version in which app sends the command. Without a context the package part stays empty.
     */
    public static String getVersionKey(Context context) {
        String packageName = (context != null && context.getPackageName() != null) ? context.getPackageName() : "";
        return PLATFORM + SEPARATOR + MobSigLibraryInfo.getVersionName() + SEPARATOR + packageName;
    }
}
