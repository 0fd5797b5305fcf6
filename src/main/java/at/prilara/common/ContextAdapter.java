/*
 * Abstracts device and app facts behind one interface: app name, OS version, patch level, package
 * name, debug flag and airplane mode.
 */
package at.prilara.common;

public interface ContextAdapter {
    String getAppName();
    String getOsVersion();
    boolean isDebug();
    String getPackageName();
    String getDeviceFriendlyName();
    String getPatchLevel();
    boolean isAirplaneModeActivated();
}
