package at.lanrotia.mobsig.library;

import android.content.Context;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTask;
import at.lanrotia.mobsig.library.task.SetPushIdTask;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides static methods which can be used by client app to get information about the library
 * For internal tests methods for setting the test environment are available too
 * The data are read from the PreferenceData
 */
public class MobSigLibraryInfo
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MobSigLibraryInfo.class);

    /**
     * checks the registration of the App
     * checks the storage.
     *
     * @param context the Android context
     * @return true if activation data were found, otherwise return false
     */
    public static boolean isActivated(Context context)
    {
        // Every entry point configures logging first, as any of them may be called before the
        // others.
        LoggingOegv.configureLogging(context);
        boolean ret = PreferenceData.isActivated(context);

        LOGGER.info("isActivated=" + String.valueOf(ret));
        return ret;
    }

    /**
     * returns the value of sl20possible
     *
     * @param context the Android context
     * @return the value of SystemInfo.sl20possible
     */
    public static boolean isSL2Supported(Context context)
    {
        LoggingOegv.configureLogging(context);

        boolean ret =  SystemInfo.sl20possible(context);

        LOGGER.info("isSL2Supported=" + String.valueOf(ret));
        return ret;
    }

    /**
     * Returns version of lanrotia-mobsig-library.
     * no context needed
     *
     * @return String with version name
     */
    public static String getVersionName()
    {
        return BuildConfig.LANROTIA_VERSION_NAME;
    }

    /**
     * returns the server URL this App is bound
     *
     * @param context the Android context
     * @return the URL of the server stored in the PreferenceData
     */
    public static String getServer(Context context)
    {
        LoggingOegv.configureLogging(context);

        LOGGER.info("getServer");
        return PreferenceData.getServer(context);
    }

    /**
     * writes a given push id to secured storage and sends it to the server.
     *
     * @param context the Android context
     * @param pushId the push id
     */
    public static void setPushId(Context context, String pushId)
    {
        LoggingOegv.configureLogging(context);

        LOGGER.info("setPushId " + pushId);

        // The push id is written locally before the task starts; this call returns without waiting
        // for the server.
        PreferenceData.setPushId(context, pushId);

        String server = PreferenceData.getServer(context);
        String apiKey = PreferenceData.getApiKey(context);

        SetPushIdTask t = new SetPushIdTask( context, server, apiKey, pushId);
        t.execute();
    }


    /**
     * deletes all saved App data without displaying any message to the user about the deletion.
     * This includes deleting the App token at the server
     *
     * @param context the Android context
     */
    public static void deleteAllLibraryDataWithoutConfirmation(Context context)
    {
        LoggingOegv.configureLogging(context);

        LOGGER.info("deleteAllLibraryDataWithoutConfirmation");
        // Token, key and server are read now, before the asynchronous delete starts; no listener
        // is passed, so the caller gets no result.
        String appToken = PreferenceData.getAppToken(context);
        String apiKey = PreferenceData.getApiKey(context);
        String server = PreferenceData.getServer(context);

        DeleteAppTokenTask t = new DeleteAppTokenTask(server, apiKey, context, appToken, null);
        t.execute();
    }

    /**
     * Store Test mode in PreferenceData; if the value is disabled or changes, all app data are removed too
     * @param context of the application
     * @param isTestMode is true if testmode should enabled
     */
    public static void setTestMode(Context context, boolean isTestMode){

        LoggingOegv.configureLogging(context);
        LOGGER.debug("setTestMode called with " + Boolean.toString(isTestMode));

        // Turning test mode off deletes the data even if it was already off; any change of mode
        // deletes it as well.
        if (!isTestMode){
            deleteAllLibraryDataWithoutConfirmation(context);
        }
        boolean oldTestMode = PreferenceData.getTestMode(context);
        if (oldTestMode != isTestMode)
            deleteAllLibraryDataWithoutConfirmation(context);

        // The new mode is stored only after the deletion tasks were created, so they use the
        // server and key read under the old mode.
        PreferenceData.setTestMode(context, isTestMode);
    }

    /**
     * Get the value of test mode from PreferenceData.
     * @param context the Android Context
     * @return the stored Value
     */
    public static boolean isTestModeEnabled(Context context){

        LoggingOegv.configureLogging(context);
        boolean ret = PreferenceData.getTestMode(context);

        LOGGER.info("isTestModeEnabled=" + String.valueOf(ret));
        return ret;
    }

    /**
     * sets the Session Timeouttime to a given time
     * @param sec for setting session timeout.
     */
    public static void setSessionTimeout(int sec)
    {
        // The value is passed on without any range check here.
        SessionTimer.Instance().setSessionTimeout(sec);
    }

    /**
     * sets the time to skip the id screen to a given time
     * @param sec for skipping id screen check.
     */
    public static void setRemainingTimeToSkipIdScreen(int sec)
    {
        SessionTimer.Instance().setRemainingTimeToSkipIdScreen(sec);
    }

    /**
     * sets the time to abort the id screen to a given time
     * @param sec for aborting id screen
     */
    public static void setRemainingTimeToAbortIdScreen(int sec)
    {
        SessionTimer.Instance().setRemainingTimeToAbortIdScreen(sec);
    }

}
