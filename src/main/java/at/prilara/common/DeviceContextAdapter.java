/*
 * Android implementation of ContextAdapter. OS version and patch level come from Build, and
 * airplane mode comes from Settings.Global. The friendly model name comes from the DeviceName
 * library, and the app name is simply the value the caller passed in. The constructor initialises
 * DeviceName with the context before getDeviceFriendlyName can use it.
 */
package at.prilara.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import at.prilara.oegvat.common.BuildConfig;

import com.jaredrummler.android.device.DeviceName;

public class DeviceContextAdapter implements ContextAdapter {
    private final Context context;
    private final String appName;
    public DeviceContextAdapter(Context context, String appName) {
        this.context = context;
        this.appName = appName;
        DeviceName.init(this.context);
    }

    @Override
    public boolean isAirplaneModeActivated() {
        // Airplane mode is stored as an int setting. A missing setting defaults to 0, which is
        // reported as off, and any non-zero value counts as on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getPatchLevel() {
        return Build.VERSION.SECURITY_PATCH;
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getDeviceFriendlyName() {
        return DeviceName.getDeviceName();
    }

    @Override
    public boolean isDebug(){
        // Reads the DEBUG flag of the at.prilara.oegvat.common BuildConfig, not the host app's
        // flag.
        return BuildConfig.DEBUG;
    }

    @Override
    public String getAppName() {
        return appName;
    }
}
