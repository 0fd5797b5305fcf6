package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods for finishing activities with a result.
 */
public class RoutingUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoutingUtil.class);

    /**
     * Hidden constructor
     */
    private RoutingUtil() {
    }

    /**
     * Finishes calling activity with result code "OK" (which is {@link Activity#RESULT_OK})
     *
     * @param activity calling activity
     */
    public static void returnOK(Activity activity) {
        returnWithCode(activity, Activity.RESULT_OK);
    }

    /**
     * Finishes calling activity with result code 2, i.e. caller handles the request like an exit
     *
     * @param activity calling activity
     */
    public static void returnExit(Activity activity) {
        // Codes 2 and 3 differ from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell
        // them apart.
        returnWithCode(activity, 2);
    }

    /**
     * Finishes calling activity with a custom result code
     *
     * @param activity calling activity
     * @param code     result code
     */
    public static void returnWithCode(Activity activity, int code) {
        LOGGER.debug("return with code " + code);
        // An empty intent, so the caller gets non-null data without extras.
        Intent i = new Intent();
        // An embedded child activity has a parent; the result is set there, since the hosting
        // activity is the one that reports back to the caller.
        if (activity.getParent() == null) {
            activity.setResult(code, i);
        } else {
            activity.getParent().setResult(code, i);
        }
        // The result must be set before finishing, or the caller receives RESULT_CANCELED.
        activity.finish();
    }

    /**
     * Finishes calling activity with a custom return code and an own intent
     *
     * @param activity    calling activity
     * @param code        result code
     * @param returnIntent custom return intent
     */
    public static void returnReceivedResult(Activity activity, int code, Intent returnIntent) {
        LOGGER.debug("returnReceivedResult");
        if (activity.getParent() == null) {
            // The intent is passed on as given; a null one reaches the caller as null data.
            activity.setResult(code, returnIntent);
        } else {
            activity.getParent().setResult(code, returnIntent);
        }
        activity.finish();
    }

    /**
     * Finishes calling activity with a custom result code and <code>extras</code>
     *
     * @param activity    calling activity
     * @param code        result code
     * @param resultKey   key for parameter value
     * @param resultValue parameter value
     */
    public static void returnWithCodeAndData(Activity activity, int code, String resultKey, String resultValue) {
        LOGGER.debug("returnWithCodeAndData with resultCode " + code + " resultKey " + resultKey + " resultValue " + resultValue);
        Bundle conData = new Bundle();
        conData.putString(resultKey, resultValue);
        Intent i = new Intent();
        i.putExtras(conData);
        if (activity.getParent() == null) {
            activity.setResult(code, i);
        } else {
            activity.getParent().setResult(code, i);
        }
        activity.finish();
    }

    /**
     * Finishes calling activity with a custom result code and <code>extras</code>
     *
     * @param activity    calling activity
     * @param code        result code
     * @param resultKey   key for first parameter value
     * @param resultValue first parameter value
     * @param resultKey2  key for second parameter value
     * @param resultValue2 second parameter value
     */
    public static void returnWithCodeAndData(Activity activity, int code, String resultKey, String resultValue, String resultKey2, String resultValue2) {
        // Only the first key and value are logged.
        LOGGER.debug("returnWithCodeAndData with resultCode " + code + " resultKey " + resultKey + " resultValue " + resultValue);
        Bundle conData = new Bundle();
        conData.putString(resultKey, resultValue);
        // If resultKey2 equals resultKey, this value replaces the first one.
        conData.putString(resultKey2, resultValue2);
        Intent i = new Intent();
        i.putExtras(conData);
        if (activity.getParent() == null) {
            activity.setResult(code, i);
        } else {
            activity.getParent().setResult(code, i);
        }
        activity.finish();
    }

    /**
     * Finishes calling activity with result code 3, i.e. caller handles the request like a reset
     *
     * @param activity calling activity
     */
    public static void returnReset(Activity activity) {
        RoutingUtil.returnWithCode(activity, 3);
    }
}
