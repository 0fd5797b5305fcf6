/*
 * Dialog click handler that forwards the ID given at construction to a ConfirmCallbackInterface.
 */
package at.lanrotia.mobsig.library.used;

import android.content.DialogInterface;

public class ConfirmCallbackListener implements DialogInterface.OnClickListener {

    private ConfirmCallbackInterface callback;
    private int notificationId;

    public ConfirmCallbackListener(ConfirmCallbackInterface callback, int uniqueId) {
        this.callback = callback;
        this.notificationId = uniqueId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button, whatever `which` is, triggers the same confirm call.
        callback.confirm(notificationId);
    }
}
