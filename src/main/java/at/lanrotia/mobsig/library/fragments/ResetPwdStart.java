/*
 * Shows the first screen of the password reset, with heading and body text chosen by whether the
 * hosting PwdResetActivity uses electronic delivery, and runs two chained server calls when the
 * user taps next. next() disables the button and runs PwdResetStartTask with the activity's
 * session. Its result arrives in pwdResetStartEvt, which on success starts GetTanTask, whose
 * result arrives in receivedTanResponse. A single TAN entry hands over to SignFingerprintFragment,
 * and a deleted key goes straight to the activity's error handling. Every other failure shows a
 * non-cancelable error dialog and re-enables the button. The hosting activity must be a
 * PwdResetActivity, since it is cast without a check.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.task.PwdResetStartCallback;
import at.lanrotia.mobsig.library.task.PwdResetStartTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start screen of the password reset flow.
 *
 */
public final class ResetPwdStart extends DefaultFragment implements PwdResetStartCallback, GetTanTaskListener {

    private static final Logger LOGGER = LoggerFactory.
        getLogger(ResetPwdStart.class);

    private Button buttonNext;
    /**
     * Indeterminate spinner that is visible only while a server call started by next() is running.
     */
    private ProgressBar progressBar;
    private View rootView;

    /**
     * constructor.
     */
    public ResetPwdStart() {
        this.buttonNext = null;
        this.progressBar = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title =  getActivity().getString(
            R.string.oegv_pwd_reset_title);
        this.rootView = inflater.inflate(
            R.layout.fragment_oegv_pwd_reset_start,
            container,
            false);
        // Every view lookup here is null-checked, so the layout may omit any of these views
        // without a crash.
        TextView tv =  rootView.findViewById(R.id.pwd_reset_txt);
        if (null != tv) {
            // The delivery mode selects both this body text and the heading below; all strings are
            // HTML and are rendered through Html.fromHtml.
            if (((PwdResetActivity) fragmentActivity).getElectronicDelivery()) {
                tv.setText(Html.fromHtml((
                    getString(R.string.oegv_pwd_reset_ed_text))));
            } else {
                tv.setText(Html.fromHtml((
                    getString(R.string.oegv_pwd_reset_post_text))));
            }
        }

        tv =  rootView.findViewById(R.id.pwd_reset_start_title);
        if (null != tv) {
            if (((PwdResetActivity) fragmentActivity).getElectronicDelivery()) {
                tv.setText(Html.fromHtml((
                    getString(R.string.oegv_pwd_reset_ed_title))));
            } else {
                tv.setText(Html.fromHtml((
                    getString(R.string.oegv_pwd_reset_post_title))));
            }
        }

        // This warning text is set the same way for both delivery modes.
        tv =  rootView.findViewById(R.id.pwd_reset_txt9);
        if (null != tv) {
            tv.setText(
                Html.fromHtml((getString(
                    R.string.oegv_pwd_reset_post_sent_txt3_warn))));
        }
        // The spinner starts hidden; disableButtons and enableButtons toggle it around each server
        // call.
        progressBar =  rootView.findViewById(R.id.progressBar4);
        if (null != progressBar) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }
        buttonNext =  rootView.findViewById(R.id.pwd_reset_start);
        if (null != buttonNext) {
            this.buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        next();
                    }
                });
        }
        return rootView;
    }

    /**
     * Called at the start of next(), so the button cannot be tapped again while PwdResetStartTask
     * or GetTanTask is running.
     */
    private void disableButtons() {
        if (null != progressBar) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        ViewUtils.disable(buttonNext);
    }

    /**
     * Undoes disableButtons on each failure path that keeps the user on this screen.
     */
    private void enableButtons() {
        if (null != progressBar) {
            this.progressBar.setVisibility(View.GONE);
        }
        ViewUtils.enable(buttonNext);
    }

    /**
     * continue to next screen.
     */
    public void next() {
        disableButtons();
        // The session from the hosting activity is the only flow-specific input to the start
        // request; server, API key and context come from the inherited fields.
        PwdResetActivity f = (PwdResetActivity) fragmentActivity;
        String session = f.getSession();
        PwdResetStartTask t = new PwdResetStartTask(fragmentActivity.server,
            fragmentActivity.getApiKey(),
            context,
            this,
            session);
        // The result is delivered to pwdResetStartEvt because this fragment is passed as the
        // callback.
        t.execute();
    }

    @Override
    public void pwdResetStartEvt(final PwdResetStartResponse resp) {
        // A failed start shows the error dialog and re-enables the button; the TAN request is not
        // made.
        if (!resp.wasSuccessful()) {
            LOGGER.error("pwd reset start failed");
            showErrorDlg();
            enableButtons();
            return;
        }
        // No session is passed here; the TAN response carries the session id that
        // receivedTanResponse forwards.
        GetTanTask t = new GetTanTask(fragmentActivity.server,
            fragmentActivity.getApiKey(),
            context,
            this);
        t.execute();
    }

    private void showErrorDlg() {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(context,
                ThemeUtil.getDialogResId(context));
        // Not cancelable, so the dialog closes only through its button, which hands GENERAL_ERROR
        // to the activity's error handling.
        builder.setCancelable(false);
        builder.setTitle(getString(
            R.string.lanrotia_pwd_reset_dlg_title_1));
        builder.setMessage(getString(
            R.string.lanrotia_pwd_reset_dlg_msg_1));
        builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_1,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    final DialogInterface dialog,
                    final int which) {
                    fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                }
            });
        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void receivedTanResponse(final TANResponse tResponse) {
        if (tResponse.isStatusOk()) {
            List<TANData> d =  tResponse.getTanData();
            // An OK status is accepted only with exactly one TAN entry: one entry opens the
            // fingerprint screen, two entries are handled as an error here, and a null or empty
            // list falls through to the generic failure below.
            if (null != d && d.size() > 0) {
                if (d.size() == 1) {
                    TANData data =  d.get(0);
                    // The next fragment is marked as reached from pwdResetStart and is initialised
                    // with this response's session id and the single TAN entry before it replaces
                    // this fragment.
                    SignFingerprintFragment f = new SignFingerprintFragment();
                    f.setNextStep(NextStep.pwdResetStart);
                    String sessionId =  tResponse.sessionId;
                    f.init(sessionId, data);
                    FragmentUtil.replaceFragment(fragmentActivity,
                        f);
                    return;
                } else {
                    LOGGER.error("no tan data");
                    showErrorDlg();
                    enableButtons();
                    return;
                }
            }
        } else if (tResponse.getStatus() == TANResponseStatus.KEY_DELETED) {
            // A deleted key skips the dialog and leaves the button disabled, reporting KEY_DELETED
            // directly.
            fragmentActivity.handleError(ResultCode.KEY_DELETED);
            return;
        }
        // Reached for any non-OK status other than KEY_DELETED and for an OK status with no TAN
        // entries.
        LOGGER.error("tan response failed");
        showErrorDlg();
        enableButtons();
    }

    @Override
    public boolean handleCancel() {
        // Shows the reset cancel dialog and returns true on every call.
        Dialog dlg =
            OegvDialogs.CreatePwdResetCancelDlg(context,
                fragmentActivity);
        dlg.show();
        return true;
    }
}
