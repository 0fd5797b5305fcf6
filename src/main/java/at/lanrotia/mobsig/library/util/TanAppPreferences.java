/*
 * Stores and reads an integer theme number in a private SharedPreferences file, where it is kept
 * as a string under a single key. setThemeNumber writes the value with a synchronous commit.
 * getThemeNumber reads it back and falls back to -1 when the context is null, no preferences are
 * returned, or the stored text does not parse. isConfirmationRequired opens the same file but
 * returns true regardless of its contents.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TanAppPreferences {

    private static final String PREFERENCE_NAME = "at.lanrotia.tanapp_preferences";

    private static final String KEY_THEME_ID = "theme";

    /**
     * Fallback used when nothing usable is stored; ThemeUtil treats any number below 1, including
     * this one, as the OeGV theme.
     */
    private static int DEFAULT_THEME_ID = -1;

    private static final Logger LOGGER = LoggerFactory.getLogger(TanAppPreferences.class);

    public static void setThemeNumber(Context context, int themeID) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (null != preferences) {
            editor = preferences.edit();
        }

        if (null != editor) {
            // The number is saved as text, so getThemeNumber has to parse it back into an int.
            editor.putString(KEY_THEME_ID, String.valueOf(themeID));
            // commit writes to disk before returning, so a read made straight after sees the new
            // value.
            editor.commit();
        }
    }


    public static int getThemeNumber(Context context) {
        SharedPreferences preferences = null;
        String intString = null;
        int result = DEFAULT_THEME_ID;

        if (null != context) {
            preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        if (null != preferences) {
            // A missing key yields the default as text, "-1", which then parses back to -1.
            intString = preferences.getString(KEY_THEME_ID, String.valueOf(DEFAULT_THEME_ID));
        }

        if (null != intString) {
            try {
                result = Integer.parseInt(intString);
            } catch (Exception ex) {
                LOGGER.debug("Can't parse theme id, using " + result);
            }
        }

        return result;
    }

    public static boolean isConfirmationRequired(Context context) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        return true;
    }
}
