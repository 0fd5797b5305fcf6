/*
 * Keeps one revocation token string in the private SharedPreferences file "revocation" under key
 * "revocation-token". Each method fetches the preferences from the Context anew. Writes use
 * apply(), so they reach memory at once and disk asynchronously.
 */
package at.prilara.bindingclient;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesRevocationTokenStorage implements RevocationTokenStorage {
    private final Context context;
    private static final String PREF_KEY = "revocation-token";
    private static final String SHARED_PREF_KEY = "revocation";

    public PreferencesRevocationTokenStorage(Context context) {
        this.context = context;
    }

    @Override
    public void store(String token) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_KEY, token).apply();
    }

    @Override
    public String loadAndRemoveToken() {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        String token = preferences.getString(PREF_KEY, null);
        // The entry is removed whether or not a token existed, so a second call returns null until
        // store runs again.
        preferences.edit().remove(PREF_KEY).apply();
        return token;
    }

    @Override
    public String loadToken() {
        return context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
                .getString(PREF_KEY, null);
    }
}
