/*
 * Prepares an activity for an SL2 request. readIntentDataAndChecks copies the caller's intent
 * extras into the activity's fields, then checks that the device can serve the request and reports
 * the first failing check through handleError. gotoInitialFragment then picks the first screen,
 * asking for signer details only when no phone number is stored yet.
 */
package at.lanrotia.mobsig.library.util;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.fragments.GetSignerInfoFragment;
import at.lanrotia.mobsig.library.fragments.SL2Step1Task;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods for SL2 activities.
 */
public class SL2ActivityFunctions {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2ActivityFunctions.class);

    /**
     * Extras are copied before any check runs, so the fields are filled even when false is
     * returned. A missing HelpTextId or ButtonLabelId reads as 0, and a missing TagX as false. The
     * checks run in this order: activation, SL2 support, second-factor key. The first failure ends
     * the method, so a device that is not activated reports NOT_REGISTERED without the keystore
     * ever being consulted.
     */
    public static boolean readIntentDataAndChecks(BaseAppCompatActivity activity, Intent intent) {
        activity.slIPCReturnUrl = SLCommand.parseSlIPCReturnUrl(intent);
        activity.appName = intent.getStringExtra("appName");
        activity.appSignature = intent.getStringExtra("appSignaturePubKey");
        activity.helpTextId = intent.getIntExtra("HelpTextId", 0);
        activity.buttonLabelId = intent.getIntExtra("ButtonLabelId", 0);
        activity.tagX = intent.getBooleanExtra("TagX", false);

        if (!PreferenceData.isActivated(activity)) {
            activity.handleError(ResultCode.NOT_REGISTERED);
            return false;
        }

        if (!MobSigLibraryInfo.isSL2Supported(activity)) {
            activity.handleError(ResultCode.NO_SL20_KEY);
            return false;
        }

        if (!KeystoreUtil.hasSecondFactorKey()) {
            activity.handleError(ResultCode.NOT_REGISTERED);
            return false;
        }

        // getCallingActivity is non-null only when the activity was started for a result;
        // otherwise packageName keeps whatever value it already had.
        ComponentName callingActivity = activity.getCallingActivity();
        if (callingActivity != null) {
            activity.packageName = callingActivity.getPackageName();
            LOGGER.debug("Got calling activity: " + activity.packageName);
        }

        // The referrer is optional, and referrerUri stays unchanged when Android reports none.
        Uri ref = activity.getReferrer();
        if (null != ref) {
            activity.referrerUri = ref.toString();
            LOGGER.debug("Got referrer: " + activity.referrerUri);
        }
        return true;
    }

    public static void gotoInitialFragment(BaseAppCompatActivity activity) {
        // An empty stored phone number sends the user to signer-info entry first; any stored
        // number starts the flow directly at the first SL2 step.
        if (PreferenceData.getLastPhoneNumber(activity).isEmpty()) {
            FragmentUtil.replaceFragment(activity, GetSignerInfoFragment.class);
        } else {
            FragmentUtil.replaceFragment(activity, SL2Step1Task.class);
        }
    }

}
