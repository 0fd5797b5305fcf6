package at.prilara.common;

import android.content.Context;
import android.os.Build;

import androidx.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * How the user unlocks the binding key: biometry only, device PIN only, or either of both.
 * The selection made when a binding is created is kept in the default shared preferences, so
 * later signatures use the same prompt as the one the key was generated for.
 */
public enum AuthSelection {
    ONLY_BIOMETRY,
    ONLY_PIN,
    BIOMETRY_AND_PIN;

    private static final Logger log = LoggerFactory.getLogger(AuthSelection.class);

    private static final String AUTH_SELECTION = "auth-selection";

    /**
     * Seconds the key stays usable after an authentication that is done without a crypto object
     * (biometry and PIN on API 29).
     */
    private static final int AUTH_VALIDITY_SECONDS = 10;

    /**
     * Names of all selections, in the order of {@link #values()}.
     */
    public static String[] getNames() {
        AuthSelection[] selections = values();
        String[] names = new String[selections.length];
        for (int i = 0; i < selections.length; i++) {
            names[i] = selections[i].name();
        }
        return names;
    }

    /**
     * The user authentication timeout for the key. A value of 0 or less means authentication for
     * every use (the prompt unlocks a crypto object): -1 below API 30, where the key builder takes
     * a validity duration, and 0 from API 30 on, where the timeout must not be negative. On API 29
     * the prompt for biometry and PIN cannot carry a crypto object, so the key must stay usable
     * for a short time after the authentication.
     */
    public int getUserAuthTimeout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return 0;
        }
        if (this == BIOMETRY_AND_PIN) {
            return AUTH_VALIDITY_SECONDS;
        }
        return -1;
    }

    /**
     * Returns the stored selection. Without a stored (or with an unknown) value this is
     * ONLY_BIOMETRY, the selection used when none is given.
     */
    public static AuthSelection loadAuthSelection(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(AUTH_SELECTION, null);
        if (stored == null) {
            return ONLY_BIOMETRY;
        }
        try {
            return valueOf(stored);
        } catch (IllegalArgumentException e) {
            log.warn("loadAuthSelection: unknown value '{}'", stored);
            return ONLY_BIOMETRY;
        }
    }

    public void saveAuthSelection(Context context) {
        log.debug("saveAuthSelection: {}", this);
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putString(AUTH_SELECTION, name())
                .apply();
    }

    /**
     * Removes the stored selection, so loadAuthSelection gives the default again.
     */
    public static void resetAuthSelection(Context context) {
        log.debug("resetAuthSelection");
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .remove(AUTH_SELECTION)
                .apply();
    }
}
