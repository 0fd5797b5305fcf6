/*
 * Static helpers that show non-cancelable AlertDialogs, themed through ThemeUtil.getDialogResId,
 * each with a single OK button. They differ in what OK does: only dismiss, forward to a
 * ConfirmCallbackListener with the caller's who value, or run a FinishListener built with a result
 * code. Every show() is wrapped so that an exception is swallowed and the caller carries on. With
 * setCancelable(false), back press and outside touch do not cancel, so the FinishListener set as
 * OnCancelListener runs only on a programmatic cancel.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.AlertDialog;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.used.ConfirmCallbackListener;
import at.lanrotia.mobsig.library.used.FinishListener;

/**
 * Methods to notify the user.
 *
 */
public class NotifyUser {

    private NotifyUser() {
        // purely static
    }

    /**
     * The title comes from message_error_head, and OK only dismisses the dialog.
     */
    public static void notifyError(Activity activity, String errorMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
        alert.setCancelable(false);
        alert.setTitle(R.string.message_error_head);
        alert.setMessage(errorMessage);
        alert.setPositiveButton(R.string.button_ok, null);
        try {
            alert.show();
        } catch (Exception e) {
            //ignore; specifically, we're maybe not in UI thread
        }


    }


    public static void notifyError(Activity activity, String errorMessage, ConfirmCallbackInterface cci, int who) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
        alert.setCancelable(false);
        alert.setTitle(R.string.message_error_head);
        alert.setMessage(errorMessage);
        // cci is passed on without a null check, unlike NotificationUtil, which skips the listener
        // when cci is null.
        ConfirmCallbackListener ccl = new ConfirmCallbackListener(cci, who);
        alert.setPositiveButton(R.string.button_ok, ccl);
        alert.setOnCancelListener(new FinishListener(activity));

        try {
            alert.show();
        } catch (Exception e) {
            //ignore; specifically, we're maybe not in UI thread
        }


    }


    /**
     * Same as the two-argument notifyError, but without a title.
     */
    public static void notifyErrorNoTitle(Activity activity, String errorMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
        alert.setCancelable(false);
        alert.setMessage(errorMessage);
        alert.setPositiveButton(R.string.button_ok, null);
        try {
            alert.show();
        } catch (Exception e) {
            //ignore; specifically, we're maybe not in UI thread
        }
    }


    /**
     * Uses the four-argument alert, so OK runs FinishListener(activity, 2).
     */
    public static void displayFrameworkBugMessageAndExit(Activity activity) {
        String tempTitle = activity.getText(R.string.message_camera_failure_head).toString();
        String tempMsg = activity.getText(R.string.message_camera_failure_body).toString();
        alert(tempTitle, tempMsg, activity, 2);
    }


    private static void alert(String title, String message, Activity activity, int resultCode, String resultKey, String resultValue) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.button_ok, new FinishListener(activity, resultCode, resultKey, resultValue));
        alert.setOnCancelListener(new FinishListener(activity));
        try {
            alert.show();
        } catch (Exception e) {
            //ignore; specifically, we're maybe not in UI thread
        }

    }

    /**
     * OK runs FinishListener with the given resultCode, while a cancel runs FinishListener with
     * only the activity.
     */
    private static void alert(String title, String message, Activity activity, int resultCode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.button_ok, new FinishListener(activity, resultCode));
        alert.setOnCancelListener(new FinishListener(activity));
        try {
            alert.show();
        } catch (Exception e) {
            //ignore; specifically, we're maybe not in UI thread
        }
    }

    public static void displayBiometricErrorOther(Activity activity, String biomessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
        alert.setCancelable(false);
        alert.setTitle(R.string.biometric_error_title);
        // biomessage follows the localized message after a blank line.
        alert.setMessage(activity.getString(R.string.biometric_error_message) + "\n\n" + biomessage);
        alert.setPositiveButton(R.string.button_ok, null);
        try {
            alert.show();
        } catch (Exception e) {
            // ignore; specifically, we're maybe not in UI thread
        }
    }

}
