/*
 * Logback converter that prints one process-wide id for every logging event. The id lives in a
 * static field that readFromSharedPrefs loads from the default shared preferences. Until that load
 * runs, or if the key is absent, the converter prints the fixed placeholder. TAG_NAME is the
 * conversion word that ContextLoggingInitializer registers, so patterns can use "%appid".
 */
package at.prilara.common.log;

import android.content.Context;

import androidx.preference.PreferenceManager;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class AppInstanceIdConverter extends ClassicConverter {

    private static final String PREF_KEY = "app-log-uuid";

    /**
     * The field is static and reassigned on each read, so all converter instances print whatever
     * value was loaded last.
     */
    private static String APP_INSTANCE_ID = "00000000-0000-0000-0000-000000000000";

    public static final String TAG_NAME = "appid";

    @Override
    public String convert(ILoggingEvent iLoggingEvent) {
        return APP_INSTANCE_ID;
    }

    public static void readFromSharedPrefs(Context ctx) {
        APP_INSTANCE_ID = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                .getString(PREF_KEY, "00000000-0000-0000-0000-000000000000");
    }
}
