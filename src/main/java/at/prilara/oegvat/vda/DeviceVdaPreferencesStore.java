/*
 * Keeps VDA boolean flags in the app's default SharedPreferences, reaching them through the
 * context given at construction.
 */
package at.prilara.oegvat.vda;

import android.content.Context;
import android.preference.PreferenceManager;

public class DeviceVdaPreferencesStore implements VdaPreferencesStore {

    private final Context context;

    public DeviceVdaPreferencesStore(Context context) {
        this.context = context;
    }

    @Override
    public boolean getBoolean(String prefKey, final boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(prefKey, defaultValue);
    }

    /**
     * apply() makes the value visible to getBoolean at once, while the write to disk finishes
     * asynchronously.
     */
    @Override
    public void putBoolean(String prefKey, boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(prefKey, b)
                .apply();
    }
}
