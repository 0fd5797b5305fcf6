/*
 * Holds five device description strings and converts them to and from a flat JSON object. parse
 * reads each field by key and toJsonObject writes the same five keys back. BindingPostRequest
 * nests this object under its deviceInfo key and calls both methods on it.
 */
package at.prilara.bindingclient.data;

import static at.prilara.common.OrgJsonFix.optString;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are immutable: every field is final and set only in the constructor, and each getter
 * returns the stored string as is.
 */
public class BindingDeviceInfo {
    private final String osType;
    private final String packageName;
    private final String osVersion;
    private final String patchLevel;
    private final String deviceName;

    public BindingDeviceInfo(
            @NotNull String osType,
            @NotNull String packageName,
            @NotNull String osVersion,
            @NotNull String patchLevel,
            @NotNull String deviceName){
        this.osType = osType;
        this.packageName = packageName;
        this.osVersion = osVersion;
        this.patchLevel = patchLevel;
        this.deviceName = deviceName;
    }

    /**
     * Reads the same five keys that toJsonObject writes, each through optString, so an absent key
     * yields whatever optString gives back for it.
     */
    public static BindingDeviceInfo parse(@NotNull JSONObject jsonObject){
        return new BindingDeviceInfo(
                optString(jsonObject, "osType"),
                optString(jsonObject, "packageName"),
                optString(jsonObject, "osVersion"),
                optString(jsonObject, "patchLevel"),
                optString(jsonObject, "deviceName")
        );
    }

    /**
     * Each field is written under a fixed key name; org.json removes a key whose put value is null
     * instead of storing it, so a null field leaves its key out.
     */
    public @NotNull JSONObject toJsonObject() throws JSONException {
        return new JSONObject()
                .put("osType", osType)
                .put("packageName", packageName)
                .put("osVersion", osVersion)
                .put("patchLevel", patchLevel)
                .put("deviceName", deviceName);
    }

    public @NotNull String getOsType() {
        return osType;
    }

    public @NotNull String getPackageName() {
        return packageName;
    }

    public @NotNull String getOsVersion() {
        return osVersion;
    }

    public @NotNull String getPatchLevel() {
        return patchLevel;
    }

    public @NotNull String getDeviceName() {
        return deviceName;
    }

    @Override
    public @NotNull String toString() {
        // The label says DeviceInfo rather than the class name, and each value is wrapped in
        // single quotes, so a field holding abc prints as osType='abc'.
        final StringBuilder sb = new StringBuilder("DeviceInfo{");
        sb.append("osType='").append(osType).append('\'');
        sb.append(", packageName='").append(packageName).append('\'');
        sb.append(", osVersion='").append(osVersion).append('\'');
        sb.append(", patchLevel='").append(patchLevel).append('\'');
        sb.append(", deviceName='").append(deviceName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
