/*
 * Keeps the endpoint settings and the VDA header choice in the default shared preferences, and
 * each getter returns a built-in default when nothing is stored. Every access goes through
 * getApplicationContext, so any Context can be passed. Setters use apply, which writes to disk
 * asynchronously while the new value is visible to the getters at once.
 */
package at.prilara.eidappandroid;

import android.content.Context;
import android.preference.PreferenceManager;

import at.prilara.common.VdaHeader;

class DataStore {
    public static String getBindingUrl(Context context) {
        return PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .getString("bindingUrl", "https://binding.oesterreich.gv.at/binding");
    }

    public static void setBindingUrl(Context context, String bindingUrl) {
        PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .edit()
                .putString("bindingUrl", bindingUrl)
                .apply();
    }

    public static String getSamlSpUrl(Context context) {
        return PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .getString("samlSpUrl", "https://api.oesterreich.gv.at/");
    }

    public static void setSamlSpUrl(Context context, String serviceProviderUrl) {
        PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .edit()
                .putString("samlSpUrl", serviceProviderUrl)
                .apply();
    }


    /**
     * The OpenID URL has its own key, separate from the SAML URL, though both share the same
     * default, so changing one leaves the other as it was.
     */
    public static String getOpenIdSpUrl(Context context) {
        return PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .getString("openIdSpUrl", "https://api.oesterreich.gv.at/");
    }

    public static void setOpenIdSpUrl(Context context, String serviceProviderUrl) {
        PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .edit()
                .putString("openIdSpUrl", serviceProviderUrl)
                .apply();
    }

    /**
     * The header is stored in its int form and rebuilt with VdaHeader.valueOf; when nothing is
     * stored, 0 is passed to valueOf.
     */
    public static VdaHeader getVdaComponentValue(Context context) {
        return VdaHeader.valueOf(PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .getInt("moaVdaHeaderValue", 0));
    }

    /**
     * Stores toInt(), the form getVdaComponentValue reads back.
     */
    public static void setVdaComponentValue(Context context, VdaHeader vdaHeader) {
        PreferenceManager.
                getDefaultSharedPreferences(context
                        .getApplicationContext())
                .edit()
                .putInt("moaVdaHeaderValue", vdaHeader.toInt())
                .apply();
    }
}
