/*
 * Builds, without showing, a yes/no dialog on layout dialog_oegv about closing the password reset.
 * Yes reports ResultCode.CANCELED to the given activity's handleError and then cancels the dialog;
 * No only cancels it. Each view lookup is null-checked, so a layout lacking one of the ids gives a
 * dialog missing that text or button instead of a crash.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

/**
 * Dialogs for the OEGV app version.
 * 
 */
public final class OegvDialogs {

    /**
     * The caller must call show() on the result. ctx supplies the dialog and its texts, while
     * fragmentActivity receives the error on Yes.
     */
    public static Dialog CreatePwdResetCancelDlg(Context ctx, BaseAppCompatActivity fragmentActivity) {
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.dialog_oegv);
        // The same title string is set both as the window title and in textViewTitle.
        dialog.setTitle(ctx.getString(R.string.lanrotia_pwd_reset_dlg_title_close));

        TextView tv;
        tv = dialog.findViewById(R.id.textViewTitle);
        if (tv != null) {
            tv.setText(ctx.getString(R.string.lanrotia_pwd_reset_dlg_title_close));
        }
        tv = dialog.findViewById(R.id.textViewMessage);
        if (tv != null) {
            tv.setText(ctx.getString(R.string.lanrotia_pwd_reset_dlg_msg_close));
        }

        // The buttons are looked up as TextView, so any TextView subclass in the layout works.
        TextView yes = dialog.findViewById(R.id.idButtonYes);
        if (yes != null) {
            yes.setText(ctx.getString(R.string.lanrotia_pwd_reset_dlg_btn_close));
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handleError(ResultCode.CANCELED) runs before the dialog is cancelled.
                    fragmentActivity.handleError(ResultCode.CANCELED);
                    dialog.cancel();
                }
            });
        }

        TextView no = dialog.findViewById(R.id.idButtonNo);
        if (no != null) {
            no.setText(ctx.getString(R.string.lanrotia_pwd_reset_dlg_btn_close_no));
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No handleError call here, so the activity continues as before.
                    dialog.cancel();
                }
            });
        }

        return dialog;
    }

}
