/*
 * Maps the theme number stored by TanAppPreferences to style resource ids and a background colour.
 * Numbers 1 and 2 pick light styles and 4 and 5 their dark counterparts. Any number below 1,
 * including the -1 default, picks the OeGV styles, and other values fall back to the second theme.
 * Each method reads the preference again, so a value saved through setThemeNumber takes effect on
 * the next call. The two resolve methods look up attributes in the context's current theme.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import at.lanrotia.mobsig.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeUtil.class);

    private ThemeUtil() {
    }

    public static boolean isOegv(Context context) {
        int theme = TanAppPreferences.getThemeNumber(context);
        // The -1 default counts as OeGV, so a fresh install without a stored theme gets the OeGV
        // styles.
        return theme < 1;
    }

    public static boolean isDarkThemeSelected(Context context) {
        int theme = TanAppPreferences.getThemeNumber(context);
        // Any number above 3 counts as dark, so 4 and 5 select BackgroundDark.
        return (theme > 3);
    }

    public static int getBgColor(Context context) {
        int bgColor;

        // Both colours are loaded before the branch, and only one of them is returned.
        int cLight = context.getResources().getColor(R.color.BackgroundLight);
        int cDark = context.getResources().getColor(R.color.BackgroundDark);

        if (isDarkThemeSelected(context)) {
            bgColor = cDark;
        } else {
            bgColor = cLight;
        }

        return bgColor;
    }

    public static int getTheme(Context context) {
        int theme = TanAppPreferences.getThemeNumber(context);
        int themeId = R.style.MobSigThemeOeGV;

        if (theme == 1) {
            themeId = R.style.MobSigTheme1;
        } else if (theme == 2) {
            themeId = R.style.MobSigTheme2;
        } else if (theme == 4) {
            themeId = R.style.MobSigTheme1Dark;
        } else if (theme == 5) {
            themeId = R.style.MobSigTheme2Dark;
        } else {
            // Reached for 3, for values above 5 and for anything below 1; below 1 gives OeGV,
            // while 3 or 6 give MobSigTheme2.
            if (isOegv(context)) {
                themeId = R.style.MobSigThemeOeGV;
            } else {
                themeId = R.style.MobSigTheme2;
            }
        }

        return themeId;
    }

    public static int getThemeWithInvisibleActionBar(Context context) {
        int theme = TanAppPreferences.getThemeNumber(context);
        int themeId = R.style.MobSigThemeOeGVNoActionBar;

        if (theme == 1) {
            themeId = R.style.MobSigTheme1NoActionBar;
        } else if (theme == 2) {
            themeId = R.style.MobSigTheme2NoActionBar;
        } else if (theme == 4) {
            themeId = R.style.MobSigTheme1NoActionBarDark;
        } else if (theme == 5) {
            themeId = R.style.MobSigTheme2NoActionBarDark;
        } else {
            // Same fallback rule as getTheme: below 1 gives the OeGV style without action bar, and
            // other unmatched values give the second theme's.
            if (isOegv(context)) {
                themeId = R.style.MobSigThemeOeGVNoActionBar;
            } else {
                themeId = R.style.MobSigTheme2NoActionBar;
            }
        }

        return themeId;
    }

    /**
     * Returns -1 when the attribute cannot be resolved or resolution throws.
     */
    public static int resolveColorAttr(Context context, int colorAttr) {
        try {
            TypedValue resolvedAttr = resolveThemeAttr(context, colorAttr);
            if (resolvedAttr == null)
                return -1;
            // prefer the referenced resource id, otherwise fall back to the raw data
            if (resolvedAttr.resourceId == 0)
                return resolvedAttr.data;
            // A nonzero resourceId means the attribute points at a colour resource, so the colour
            // is loaded through ContextCompat.
            int colorRes = resolvedAttr.resourceId;
            return ContextCompat.getColor(context, colorRes);
        } catch (Exception ex) {
            LOGGER.error("exception resolveColorAttr", ex);
            return -1;
        }
    }


    public static TypedValue resolveThemeAttr(Context context, int attrRes) {
        try {
            Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            // With resolveRefs true, references are followed to the final resource. If the
            // attribute is not found, the empty TypedValue is still returned, so resolveColorAttr
            // sees resourceId 0 and returns data 0.
            theme.resolveAttribute(attrRes, typedValue, true);
            return typedValue;
        } catch (Exception ex) {
            LOGGER.error("exception resolveThemeAttr", ex);
            return null;
        }
    }

    /**
     * OeGV is checked first. Otherwise 3 or values above 5 keep the MobSigTheme2Dialog default.
     */
    public static int getDialogResId(Context context) {
        if (isOegv(context)) {
            return R.style.OegvThemeDialog;
        } else {
            int theme = TanAppPreferences.getThemeNumber(context);
            int themeId = R.style.MobSigTheme2Dialog;

            if (theme == 1) {
                themeId = R.style.MobSigTheme1Dialog;
            } else if (theme == 2) {
                themeId = R.style.MobSigTheme2Dialog;
            } else if (theme == 4) {
                themeId = R.style.MobSigTheme1DialogDark;
            } else if (theme == 5) {
                themeId = R.style.MobSigTheme2DialogDark;
            }
            return themeId;
        }
    }
}
