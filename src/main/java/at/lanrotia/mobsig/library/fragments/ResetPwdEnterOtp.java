/*
 * Runs the OTP entry step of password reset. onCreateView picks the instruction texts based on
 * whether the activity uses electronic delivery and inserts the reset-code date. If the activity
 * already holds an OTP, the field is prefilled and a non-cancelable dialog submits that code.
 * nextWithOtp requires at least 6 characters and then runs a PwdResetEnterOtpTask with the
 * session. pwdResetOtpEntered either clears the rejected code or stores the accepted one on the
 * activity and starts a GetTanTask. receivedTanResponse moves on to a SignFingerprintFragment when
 * exactly one TAN entry comes back; otherwise it goes to error handling.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.task.PwdResetEnterOtpTask;
import at.lanrotia.mobsig.library.task.PwdResetEnterOtpTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ResetPwdEnterOtp:
 * Contains logic for "Enter OTP" View.
 */
public class ResetPwdEnterOtp extends DefaultFragment implements PwdResetEnterOtpTaskCallback, GetTanTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdEnterOtp.class);

    /**
     * Kept so that dialog callbacks and task callbacks can find the OTP field by id after
     * onCreateView has returned.
     */
    private View rootView = null;
    private Button buttonNext = null;
    private ProgressBar progressBar = null;

    public ResetPwdEnterOtp() {

    }

    /**
     * sets the associated xml-layout file,
     * initializing gui components,
     * sets up On-Click-Listeners for gui components,
     * sets UI strings according to the current language
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getString(R.string.oegv_pwd_reset_title);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_enter_otp, container, false);

        fragmentActivity.disableBackIcon();

        progressBar = rootView.findViewById(R.id.progressBar4);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        // The two branches fill the same three text views differently: with electronic delivery,
        // txt10 holds the support link; otherwise the link moves to txt9 and txt10 is emptied.
        if (((PwdResetActivity) fragmentActivity).getElectronicDelivery()) {
            TextView tv = rootView.findViewById(R.id.pwd_reset_txt8);
            if (tv != null) {
                String s = getString(R.string.oegv_pwd_reset_enter_otp_1);
                // Each ##date## placeholder in the resource text is replaced with the activity's
                // reset-code date before the markup is parsed.
                String s1 = s.replaceAll(
                        "##date##",
                        ((PwdResetActivity) fragmentActivity).getResetCodeDT()
                );
                tv.setText(Html.fromHtml(s1));
            }
            tv = rootView.findViewById(R.id.pwd_reset_txt9);
            if (tv != null) {
                tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_2)));
            }
            tv = rootView.findViewById(R.id.pwd_reset_txt10);
            if (tv != null) {
                tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_3)));
                // Tapping the text opens the provider's support page through an ACTION_VIEW
                // intent.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signature-provider.example/support")));
                    }
                });
            }
        } else {
            TextView tv = rootView.findViewById(R.id.pwd_reset_txt8);
            if (tv != null) {
                String s = getString(R.string.oegv_pwd_reset_enter_otp_post_1);
                String s1 = s.replaceAll(
                        "##date##",
                        ((PwdResetActivity) fragmentActivity).getResetCodeDT()
                );
                tv.setText(Html.fromHtml(s1));
            }
            tv = rootView.findViewById(R.id.pwd_reset_txt9);
            if (tv != null) {
                tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_enter_otp_3)));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signature-provider.example/support")));
                    }
                });
            }
            tv = rootView.findViewById(R.id.pwd_reset_txt10);
            if (tv != null) {
                tv.setText("");
            }
        }

        EditText editText = rootView.findViewById(R.id.pwd_reset_otp);
        if (editText != null) {
            // Puts the cursor in the OTP field right away so the user can start typing.
            editText.requestFocus();
        }

        buttonNext = rootView.findViewById(R.id.pwd_reset_start);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }

        // When the activity already holds a non-empty OTP, it is shown in the field, and the
        // dialog's only button submits it without the user pressing next.
        String otp = ((PwdResetActivity) fragmentActivity).getOTP();
        if (otp != null && !otp.isEmpty()) {
            if (editText != null) {
                editText.setText(otp);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_5));
            builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_5));
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_5, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the OTP from the activity again at the moment of the click, so the
                    // value submitted is whatever the activity holds then, not the value seen when
                    // the view was built.
                    String otp = ((PwdResetActivity) fragmentActivity).getOTP();
                    nextWithOtp(otp);
                }
            });
            try {
                builder.show();
            } catch (Exception ex) {

            }
        }

        return rootView;
    }

    private void disableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ViewUtils.disable(buttonNext);
    }

    private void enableButtons() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ViewUtils.enable(buttonNext);
    }

    /**
     * starts the PwdResetEnterOtpTask.
     */
    private void next() {
        // Falls back to an empty string when the field is missing, which the length check in
        // nextWithOtp then rejects.
        String otp = "";
        EditText et = rootView.findViewById(R.id.pwd_reset_otp);
        if (et != null) {
            otp = et.getText().toString();
        }
        nextWithOtp(otp);
    }

    private void nextWithOtp(String otp) {
        // Null is tested first so that isEmpty and length are never called on null. For example,
        // "12345" opens the too-short dialog, whose button only clears the field, while "123456"
        // or longer is sent.
        if (otp == null || otp.isEmpty() || otp.length() < 6) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_6));
            builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_6));
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_6, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText et = rootView.findViewById(R.id.pwd_reset_otp);
                    if (et != null) {
                        et.setText("");
                    }
                }
            });
            try {
                builder.show();
            } catch (Exception ex) {

            }
            return;
        }

        // Disabled here; the button is re-enabled only by a failed OTP check or by the failure
        // paths of receivedTanResponse.
        disableButtons();

        PwdResetActivity f = (PwdResetActivity) fragmentActivity;
        String session = f.getSession();

        PwdResetEnterOtpTask task = new PwdResetEnterOtpTask(
                fragmentActivity.server,
                fragmentActivity.getApiKey(),
                context,
                this,
                session,
                otp);

        task.execute();
    }

    @Override
    public void pwdResetOtpEntered(PwdResetEnterOtpResponse resp) {
        PwdResetActivity f = (PwdResetActivity) fragmentActivity;

        EditText et = rootView.findViewById(R.id.pwd_reset_otp);
        // A rejected code is removed from the activity with setOTP(null), so a recreated view will
        // not prefill and auto-submit it again. A non-empty server error message is preferred over
        // the default text.
        if (!resp.wasSuccessful()) {
            f.setOTP(null);

            if (et != null) {
                et.setText("");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_7));
            if (resp.getErrorMessage() != null && !resp.getErrorMessage().isEmpty()) {
                builder.setMessage(resp.getErrorMessage());
            } else {
                builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_7));
            }
            builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_7, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText et = rootView.findViewById(R.id.pwd_reset_otp);
                    if (et != null) {
                        et.setText("");
                    }
                }
            });
            try {
                builder.show();
            } catch (Exception ex) {

            }

            enableButtons();
            return;
        }

        // The OTP stored on the activity is taken from the field. On the auto-submit path, the
        // field was prefilled with the same activity value. ResetPwdChangePwd later reads this
        // value with getOTP.
        String otp = "";
        if (et != null) {
            otp = et.getText().toString();
        }
        f.setOTP(otp);

        // The next button stays disabled while the TAN request runs; its result arrives in
        // receivedTanResponse on this fragment.
        GetTanTask tanTask = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        tanTask.execute();
    }

    /**
     * Non-cancelable, so its only way out is the button, which calls
     * fragmentActivity.handleError(ResultCode.GENERAL_ERROR).
     */
    private void showErrorDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_1));
        builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_1));
        builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }
        });
        try {
            builder.show();
        } catch (Exception ex) {

        }
    }

    @Override
    public void receivedTanResponse(TANResponse tResponse) {
        // Cases: status ok with exactly one entry goes to the fingerprint step with the response
        // session id and that entry. Ok with more than one entry logs, shows the error dialog and
        // returns without re-enabling. Ok with a null or empty list falls through to the failure
        // path below. Any other not-ok status also falls through.
        if(tResponse.isStatusOk()) {
            List<TANData> tanDataList = tResponse.getTanData();
            if(tanDataList != null && tanDataList.size() > 0) {
                if(tanDataList.size() == 1) {
                    TANData data = tanDataList.get(0);
                    SignFingerprintFragment f = new SignFingerprintFragment();
                    f.setNextStep(NextStep.pwdResetChange);
                    f.init(tResponse.sessionId, data);
                    FragmentUtil.replaceFragment(fragmentActivity, f);
                    return;
                }
                LOGGER.error("no tan data");
                showErrorDlg();
                return;
            }
        } else {
            // A deleted key goes straight to handleError(ResultCode.KEY_DELETED) without the error dialog.
            if (tResponse.getStatus() == TANResponseStatus.KEY_DELETED) {
                fragmentActivity.handleError(ResultCode.KEY_DELETED);
                return;
            }
        }

        // Reached for an ok response with no entries or a failed status other than KEY_DELETED:
        // the error dialog is shown, and the button and progress bar are restored.
        LOGGER.error("tan response failed");

        showErrorDlg();
        enableButtons();
    }

    @Override
    public boolean handleCancel() {
        // Same cancel handling as the other reset steps: shows the shared dialog and returns true.
        Dialog dlg = OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity);
        dlg.show();
        return true;
    }
}
