/*
 * Keeps the current and previous app IDs in the default shared preferences, always reached through
 * the application context. generateNewAppId rotates them: the current ID moves to the previous
 * slot and a random UUID becomes current. Both getters return null until an ID has been generated.
 */
package at.prilara.common;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.UUID;

public class PreferencesAppIdService implements AppIdService {
    private final static String APP_ID_CURRENT = "app-id-current";
    private final static String APP_ID_PREVIOUS = "app-id-previous";
    private final Context context;

    public PreferencesAppIdService(Context context) {
        this.context = context;
    }

    @Override
    public String getCurrentAppId() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(APP_ID_CURRENT, null);
    }

    @Override
    public String getPreviousAppId() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(APP_ID_PREVIOUS, null);
    }

    @Override
    public String generateNewAppId() {
        // The old value is read before writing so it survives as the previous ID. On the first
        // call it is null, and putString with null removes the previous key.
        final String previous = getCurrentAppId();
        final String newValue = UUID.randomUUID().toString();
        // Both keys change in one apply call. apply updates memory at once and writes to disk in
        // the background, so a following getCurrentAppId already returns newValue.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putString(APP_ID_PREVIOUS, previous)
                .putString(APP_ID_CURRENT, newValue)
                .apply();
        return newValue;
    }
}
