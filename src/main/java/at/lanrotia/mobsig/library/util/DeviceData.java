package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Appends the device data tags to an xml serializer.
 */
public final class DeviceData {
    private static final String NO_NAMESPACE = "";
    private static final String TAG_DEVICE_DATA = "DeviceData";

    /**
     * Appends the device data tags to an xml serializer.
     * @param context application context (activity)
     * @param serializer xml serializer, where the tags should be added
     * @throws IOException might be thrown by the serializer
     */
    public static void addDeviceDataTag(Context context, XmlSerializer serializer) throws IOException {
        // Emits one DeviceData element with one text child per value, always in this order.
        serializer.startTag(NO_NAMESPACE, TAG_DEVICE_DATA);

        addTag(serializer, "Manufacturer", android.os.Build.MANUFACTURER);
        addTag(serializer, "Brand", android.os.Build.BRAND);
        addTag(serializer, "Model", android.os.Build.MODEL);
        addTag(serializer, "Device", android.os.Build.DEVICE);
        addTag(serializer, "Product", android.os.Build.PRODUCT);
        addTag(serializer, "Hardware", android.os.Build.HARDWARE);
        // SDK level as decimal text, for example "29".
        addTag(serializer, "AndroidVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
        addTag(serializer, "AndroidPatchLevel", Build.VERSION.SECURITY_PATCH);

        PackageManager pm = context.getPackageManager();
        try {
            addTag(serializer, "ClientVersion", pm.getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // If the package info is missing, the exception message is written as the version so
            // the tag is still present.
            addTag(serializer, "ClientVersion", nnfe.getMessage());
        }
        addTag(serializer, "LibVersion", MobSigLibraryInfo.getVersionName());
        // Language code only, for example "de"; the country part is dropped.
        addTag(serializer, "Locale", Locale.getDefault().getLanguage());

        serializer.endTag(NO_NAMESPACE, TAG_DEVICE_DATA);
    }

    /**
     * Writes <tag>value</tag> with no namespace; the serializer escapes the text.
     */
    private static void addTag(XmlSerializer serializer, String tag, String value) throws IOException {
        serializer.startTag(NO_NAMESPACE, tag);
        serializer.text(value);
        serializer.endTag(NO_NAMESPACE, tag);
    }
}
