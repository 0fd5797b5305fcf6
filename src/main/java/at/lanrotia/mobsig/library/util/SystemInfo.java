/*
 * Gathers device, Android, memory, app and network details into text reports, and answers device
 * capability questions for the rest of the library. getOverview builds a multi-line report and
 * getInfoOegv a one-line report from the same private helpers. isPinRequired, sl20possible,
 * deviceSecure and hasQuadraticDisplay give yes/no answers. Nothing is cached, so every call reads
 * Build constants, system services or preferences afresh. sl20possible and deviceSecure turn
 * exceptions into false.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.Display;

import androidx.biometric.BiometricManager;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);

    private static final String OS_TYPE_BLACK_BERRY = "BlackBerry";
    private static final String OS_TYPE_ANDROID = "Android";

    /**
     * Separator between report lines, with a space placed before each carriage return and line
     * feed.
     */
    private static final String CRLF = " \r\n";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private SystemInfo(){
    }


    /**
     * True when the device product is BlackBerry or UserPreferences.isAppPinNeeded returns true;
     * the preference is read again on every call.
     */
    public static boolean isPinRequired(Context context) {
        LOGGER.debug ("SystemInfo pinRequired");
        boolean pinRequired = false;

        if (isBlackberry() || UserPreferences.isAppPinNeeded (context)) {
            pinRequired = true;
        }

        return pinRequired;
    }


    public static boolean isBlackberry() {
        // Exact, case-sensitive comparison with Build.PRODUCT.
        return Build.PRODUCT.equals(OS_TYPE_BLACK_BERRY);
    }

    public static boolean hasQuadraticDisplay(Activity activity) {
        boolean quadratic = false;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Width and height within 100 pixels count as square: 1440x1440 gives true, and 1080x1920
        // (a difference of 840) gives false.
        if (Math.abs(width - height) < 100) {
            quadratic = true;
        }
        return quadratic;
    }


    /**
     * One "Build.NAME: value" entry per line in a fixed order, ending with the radio version and a
     * final separator.
     */
    public static String getCompleteBuildInfo(){
        String sysinfo = "";
        sysinfo += "Build.MANUFACTURER: " + Build.MANUFACTURER;
        sysinfo += CRLF;
        sysinfo += "Build.BRAND: " + Build.BRAND;
        sysinfo += CRLF;
        sysinfo += "Build.MODEL: " + Build.MODEL;
        sysinfo += CRLF;
        sysinfo += "Build.DEVICE: " + Build.DEVICE;
        sysinfo += CRLF;
        sysinfo += "Build.PRODUCT: " + Build.PRODUCT;
        sysinfo += CRLF;
        sysinfo += "Build.HARDWARE: " + Build.HARDWARE;
        sysinfo += CRLF;
        sysinfo += "Build.DISPLAY: " + Build.DISPLAY;
        sysinfo += CRLF;
        sysinfo += "Build.FINGERPRINT: " + Build.FINGERPRINT;
        sysinfo += CRLF;
        sysinfo += "Build.ID: " + Build.ID;
        sysinfo += CRLF;
        sysinfo += "Build.SERIAL: " + Build.SERIAL;
        sysinfo += CRLF;
        sysinfo += "Build.TYPE: " + Build.TYPE;
        sysinfo += CRLF;
        sysinfo += "Build.BOARD: " + Build.BOARD;
        sysinfo += CRLF;
        sysinfo += "Build.BOOTLOADER: " + Build.BOOTLOADER;
        sysinfo += " ";
        sysinfo += CRLF;
        sysinfo += "Build.getRadioVersion(): " + Build.getRadioVersion();
        sysinfo += CRLF;
        return sysinfo;
    }


    /**
     * A header line followed by six labelled lines; getNetworkCapabilities puts its own failures
     * into its text instead of throwing.
     */
    public static String getOverview(Activity activity){
        Context context = activity.getApplicationContext();
        PackageManager pm = context.getPackageManager();

        StringBuilder builder = new StringBuilder(100);
        builder.append("*** System Info ***").append(CRLF);
        builder.append("Device  : ").append(getDeviceInfo()).append(CRLF);
        builder.append("Android : ").append(getAndroidInfo()).append(CRLF);
        builder.append("Memory  : ").append(getMemoryStatus(activity)).append(CRLF);
        builder.append("Memclass: ").append(getMemoryClass(context)).append(CRLF);
        builder.append("App     : ").append(getAppInfo(context, pm)).append(CRLF);
        builder.append("Connection: ").append(getNetworkCapabilities(activity)).append(CRLF);

        return builder.toString();
    }

    /**
     * Names only the first transport that matches in the order cellular, wifi, bluetooth,
     * ethernet, vpn, wifi aware, lowpan, so a network reporting both wifi and vpn shows as "wifi".
     */
    private static String getNetworkCapabilities(Activity activity) {
        String result = "";
        try {
            ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
            Network currentNetwork = connectivityManager.getActiveNetwork();

            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(currentNetwork);

            result += "transport ";

            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                result += "cellular";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                result += "wifi";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                result += "bluetooth";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                result += "ethernet";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                result += "vpn";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                result += "wifi aware";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                result += "lowpan";
            } else {
                result += "other";
            }

            result += "(";
            // Each capability found adds its name plus ", ", so the list reads like "(INTERNET,
            // VALIDATED, )", and a network with none of them gives "()".
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) { result += "INTERNET, "; }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) { result += "NOT_METERED, "; }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) { result += "NOT_VPN, "; }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) { result += "VALIDATED, "; }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) { result += "CAPTIVE_PORTAL, "; }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)) { result += "TRUSTED, "; }
            result += ")";

            connectivityManager.getLinkProperties(currentNetwork);

        } catch (Exception e){
            result += " failed to get connection properties " + e.getMessage();
        }
        return result;
    }


    /**
     * Same sources as getOverview on one line joined by " | ", without the memory class but with
     * the fixed library version string.
     */
    public static String getInfoOegv(Activity activity){
        Context context = activity.getApplicationContext();
        PackageManager pm = context.getPackageManager();

        StringBuilder builder = new StringBuilder(100);
        builder.append("System Info").append("= ");
        builder.append("Device : ").append(getDeviceInfo()).append(" | ");
        builder.append("Android : ").append(getAndroidInfo()).append(" | ");
        builder.append("Memory : ").append(getMemoryStatus(activity)).append(" | ");
        builder.append("App : ").append(getAppInfo(context, pm)).append(" | ");
        builder.append("Lib : ").append("2.9.40").append(" | "); // app lib version
        builder.append("Connection: ").append(getNetworkCapabilities(activity));

        return builder.toString();
    }

    /**
     * Format "manufacturer - brand - model - product".
     */
    private static String getDeviceInfo(){
        String toReturn = "";
        // Manufacturer
        toReturn += Build.MANUFACTURER + " - ";
        // brand
        toReturn += Build.BRAND + " - ";
        // model
        toReturn += Build.MODEL + " - ";
        // product
        toReturn += Build.PRODUCT;
        return toReturn;
    }

    /**
     * Format "release - incremental - display".
     */
    private static String getAndroidInfo(){
        String toReturn = "";
        // android release
        toReturn += Build.VERSION.RELEASE + " - ";
        // android incremental
        toReturn += Build.VERSION.INCREMENTAL + " - ";
        // build display
        toReturn += Build.DISPLAY;

        return toReturn;
    }

    /**
     * Application label and version name separated by a space; if the package manager can't find
     * the app's own package, the whole value is "Unknown".
     */
    private static String getAppInfo(Context context, PackageManager pm ) {
        String toReturn;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            toReturn = (String)pm.getApplicationLabel(ai);
            toReturn += " ";
            toReturn += pm.getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (final PackageManager.NameNotFoundException e) {
            toReturn = "Unknown";
        }
        return toReturn;
    }


    private static String getMemoryStatus (Activity activity){
        String toReturn = "";
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // 1048576 bytes is one MiB. Example: availMem of 2 GiB out of totalMem of 8 GiB gives
        // "25.0% free (2048MB / 8192MB)"; the MB values are truncated by integer division and the
        // percentage uses the default locale's decimal sign.
        long availableMegs = memoryInfo.availMem / 1048576L;

        double percentAvail = (double) memoryInfo.availMem / (double) memoryInfo.totalMem * 100.0;
        long totalMegs = memoryInfo.totalMem / 1048576L;

        toReturn += String.format( "%.1f",percentAvail ) +"% free (" + availableMegs + "MB / " + totalMegs + "MB)";

        return toReturn;
    }


    /**
     * getMemoryClass is the per-app heap limit in megabytes; low-RAM devices get ", low-mem
     * device" appended, as in "256, low-mem device".
     */
    private static String getMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        String lowMem = "";
        if (activityManager.isLowRamDevice()) { lowMem = ", low-mem device"; }
        return activityManager.getMemoryClass() + lowMem;
    }

    /**
     * Test mode from PreferenceData returns true before any hardware check. Otherwise only
     * BIOMETRIC_SUCCESS gives true; no hardware, unavailable hardware, no enrolled biometrics, any
     * other code and any exception all give false, each with its own log line.
     */
    public static boolean sl20possible(Context context) {

        boolean testMode = PreferenceData.getTestMode(context);
        if (testMode) {
            LOGGER.warn("sl20possible - TestMode enabled - no check, return true");
            return true;
        }

        boolean toReturn = false;
        try {
            BiometricManager biometricManager = BiometricManager.from(context);
            int canAuthenticateResult = biometricManager.canAuthenticate();

            switch (canAuthenticateResult) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    LOGGER.debug("BIOMETRIC_SUCCESS - Hardware should allow SL2.0");
                    toReturn = true;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    LOGGER.warn("BIOMETRIC_ERROR_NO_HARDWARE");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    LOGGER.warn("BIOMETRIC_ERROR_HW_UNAVAILABLE");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    LOGGER.warn("BIOMETRIC_ERROR_NONE_ENROLLED");
                    break;
                default:
                    LOGGER.error ("BiometricManager canAuthenticate returns something weird: " + canAuthenticateResult);
                    break;
            }
        } catch (Exception ex) {
            LOGGER.error("Checking for SL 2.0 throws exception", ex);
        }
        return toReturn;
    }


    /**
     * isDeviceSecure is true when a PIN, pattern or password lock is set; any exception, such as a
     * null keyguard service, gives false.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    public static boolean deviceSecure(Context context) {
        boolean toReturn;
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            toReturn = km.isDeviceSecure();
        } catch (Exception ex) {
            LOGGER.error("deviceSecure throws exception", ex);
            toReturn = false;
        }
        return toReturn;
    }


    /**
     * "BlackBerry" only when isBlackberry is true, otherwise "Android" for every other device.
     */
    public static String getOsType() {
        String toReturn;
        if (SystemInfo.isBlackberry()) {
            toReturn = OS_TYPE_BLACK_BERRY;
        } else {
            // choose android as default
            toReturn = OS_TYPE_ANDROID;
        }
        return toReturn;
    }


    public static String getDeviceFriendlyName() {
        return Build.BRAND + " - " + Build.MODEL;
    }

}
