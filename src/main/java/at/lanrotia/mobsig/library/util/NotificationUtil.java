/*
 * Shows a user message either as a non-cancelable AlertDialog with an OK button, when
 * msgForBlindUsers is true, or otherwise as a Toast. The two overloads without the flag read it
 * from TanAppPreferences.isConfirmationRequired and use Toast.LENGTH_LONG. Every overload ends in
 * the seven-argument one.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.used.ConfirmCallbackListener;

/**
 * This class handles notification to the user.
 *
 */
public class NotificationUtil {
    /*
     * Shows the message in a dialog if a confirmation is required, otherwise in a toast
     */
    public static void notify(Activity activity, String headline, String message) {

        // The preference is read on each call, so a change takes effect with the next message.
        boolean msgForBlindUsers = TanAppPreferences.isConfirmationRequired(activity.getApplicationContext());

        notify(activity, msgForBlindUsers, headline, message, Toast.LENGTH_LONG, null, 0);
    }


    public static void notify(Activity activity, String headline, String message, ConfirmCallbackInterface cci, int who) {

        boolean msgForBlindUsers = TanAppPreferences.isConfirmationRequired(activity.getApplicationContext());

        notify(activity, msgForBlindUsers, headline, message, Toast.LENGTH_LONG, cci, who);
    }

    public static void notify(Activity activity, boolean msgForBlindUsers, String headline, String message, int length) {
        notify(activity, msgForBlindUsers, headline, message, length, null, 0);
    }

    /**
     * length matters only for the toast, while headline, cci and who matter only for the dialog.
     */
    public static void notify(Activity activity, boolean msgForBlindUsers, String headline, String message, int length, ConfirmCallbackInterface cci, int who) {
        if (msgForBlindUsers) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
            alert.setCancelable(false);
            alert.setTitle(headline);
            alert.setMessage(message);
            // With a null cci the OK button gets a null listener, so pressing it only dismisses
            // the dialog.
            ConfirmCallbackListener ccl = null;
            if (cci != null) {
                ccl = new ConfirmCallbackListener(cci, who);
            }

            alert.setPositiveButton(R.string.button_ok, ccl);
            try {
                // Any exception from show() is swallowed, so the caller gets no sign that nothing
                // appeared.
                alert.show();
            } catch (Exception e) {
                //ignore; specifically, we're maybe not in UI thread
            }
        } else {
            // The toast shows only the message; the headline is dropped.
            Toast toast = Toast.makeText(activity.getApplicationContext(), message, length);
            toast.show();
        }

    }
}
