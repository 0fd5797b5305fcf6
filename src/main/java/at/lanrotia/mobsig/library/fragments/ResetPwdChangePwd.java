/*
 * Runs the password-reset step where the user types a new password twice, with the username shown
 * read-only from the hosting PwdResetActivity. The next button calls next(), which requires both
 * entries to match and be at least 6 characters; otherwise it marks both fields and the error text
 * red. When both checks pass, it shows the progress bar, disables the button and starts a
 * PwdResetSetPwdTask with the activity's session and OTP. The task answers through pwdChanged,
 * which either re-enables the button with an error or replaces this fragment with a
 * ResetPwdPollingFragment carrying the polling id. The hosting activity must be a
 * PwdResetActivity, because several steps cast to it.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.PwdResetSetPwdCallback;
import at.lanrotia.mobsig.library.task.PwdResetSetPwdTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ResetPwdChangePwd:
 * Contains logic for "Change Password" View.
 */
public class ResetPwdChangePwd extends DefaultFragment implements PwdResetSetPwdCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdChangePwd.class);

    /**
     * Set in onCreateView and used afterwards by showHidePwd, clearPwds and next to look up views
     * by id, so those methods must not run before the view is created.
     */
    private View rootView = null;
    private Button buttonNext = null;
    private ProgressBar progressBar = null;
    private TextView errorView = null;
    /**
     * Cached password fields, used only to switch between the normal and error look; the input
     * text itself is read by looking the views up again by id.
     */
    private EditText et1 = null;
    private EditText et2 = null;

    public ResetPwdChangePwd() {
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
        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_change_pwd, container, false);

        fragmentActivity.disableBackIcon();

        progressBar = rootView.findViewById(R.id.progressBar4);
        if(progressBar != null) {
            // Hidden until disableButtons shows it while a request runs.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        et1 = rootView.findViewById(R.id.pwd_reset_pwd1);
        if(et1 != null) {
            // Only onCreateView applies the normal shape and black text, so the error look set by
            // next() or pwdChanged stays until the view is created again.
            et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv));
            et1.setTextColor(getResources().getColor(R.color.Black));
        }
        et2 = rootView.findViewById(R.id.pwd_reset_pwd2);
        if(et2 != null) {
            et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv));
            et2.setTextColor(getResources().getColor(R.color.Black));
        }
        errorView = rootView.findViewById(R.id.pwd_reset_error);
        if(errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        TextView tv = rootView.findViewById(R.id.pwd_reset_txt13);
        if(tv != null) {
            // Html.fromHtml renders the markup held in the string resource.
            tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_change_pwd_4)));
        }

        tv = rootView.findViewById(R.id.pwd_reset_txt14);
        if(tv != null) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_change_pwd_5)));
        }

        EditText et = rootView.findViewById(R.id.pwd_reset_username);
        if(et != null) {
            // The username field cannot take focus, so it only displays the activity's
            // first-factor id.
            et.setFocusableInTouchMode(false);
            et.setFocusable(false);
            et.setText(((PwdResetActivity) fragmentActivity).getFirstFactorId());
        }

        // Both eye buttons call the same toggle, so tapping either one flips both password fields.
        ImageButton showPwdButton = rootView.findViewById(R.id.showPwd1);
        if(showPwdButton != null) {
            showPwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHidePwd(v);
                }
            });
        }
        showPwdButton = rootView.findViewById(R.id.showPwd2);
        if(showPwdButton != null) {
            showPwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHidePwd(v);
                }
            });
        }

        buttonNext = rootView.findViewById(R.id.pwd_reset_change_pwd);
        if(buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }
        return rootView;
    }

    /**
     * Decides by et1 alone. If et1 currently masks its text, both fields switch to plain
     * single-line text; otherwise both become masked, so the two fields always end up in the same
     * state.
     */
    private void showHidePwd(View v) {
        EditText et1 = rootView.findViewById(R.id.pwd_reset_pwd1);
        EditText et2 = rootView.findViewById(R.id.pwd_reset_pwd2);
        if((et1 == null) || (et2 == null)) {
            //should not happen
            return;
        }

        if(et1.getTransformationMethod().getClass().getSimpleName().equals("PasswordTransformationMethod")) {
            et1.setTransformationMethod(new SingleLineTransformationMethod());
            et2.setTransformationMethod(new SingleLineTransformationMethod());
        } else {
            et1.setTransformationMethod(new PasswordTransformationMethod());
            et2.setTransformationMethod(new PasswordTransformationMethod());
        }
        // Places the cursor after the last character in each field once the transformation has
        // changed.
        et1.setSelection(et1.getText().length());
        et2.setSelection(et2.getText().length());
    }

    /**
     * Shows the progress bar and disables the next button through ViewUtils while the set-password
     * request is running; enableButtons undoes both.
     */
    private void disableButtons() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ViewUtils.disable(buttonNext);
    }

    private void enableButtons() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        ViewUtils.enable(buttonNext);
    }

    private void clearPwds() {
        EditText et = rootView.findViewById(R.id.pwd_reset_pwd1);
        if (et != null) {
            et.setText("");
        }

        et = rootView.findViewById(R.id.pwd_reset_pwd2);
        if (et != null) {
            et.setText("");
        }
    }

    /**
     * Hides the soft keyboard before validating, so the error text and progress bar are not
     * covered.
     */
    private void next() {
        hideSoftKeyBoard();

        // The two defaults differ, so if either field is absent the equality check below fails and
        // the mismatch error shows instead of a request.
        String pwd1 = "";
        String pwd2 = "a";

        EditText et = rootView.findViewById(R.id.pwd_reset_pwd1);
        if (et != null) {
            pwd1 = et.getText().toString();
        }

        EditText et1 = rootView.findViewById(R.id.pwd_reset_pwd2);
        if (et1 != null) {
            pwd2 = et1.getText().toString();
        }

        // Equality is checked before length. For example, "abc" and "abd" give the mismatch
        // message, while "abc" and "abc" pass here and are then rejected by the length check.
        if (!pwd1.equals(pwd2)) {
            if (this.et1 != null) {
                this.et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et1.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }
            if (this.et2 != null) {
                this.et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et2.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }
            if (this.errorView != null) {
                this.errorView.setVisibility(View.VISIBLE);
                this.errorView.setText(R.string.lanrotia_pwd_reset_dlg_msg_8);
            }
            return;
        }

        // Both values are equal at this point, so checking pwd2 also checks pwd1: 5 characters are
        // rejected with the second message, and 6 or more go on.
        if (pwd2.length() < 6) {
            if (this.et1 != null) {
                this.et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et1.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }
            if (this.et2 != null) {
                this.et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et2.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }
            if (this.errorView != null) {
                this.errorView.setVisibility(View.VISIBLE);
                this.errorView.setText(R.string.lanrotia_pwd_reset_dlg_msg_9);
            }
            return;
        }

        // The button stays disabled until pwdChanged reports a failure, which prevents a second
        // task from starting during the request.
        disableButtons();

        PwdResetActivity f = (PwdResetActivity)fragmentActivity;

        // The OTP is the one ResetPwdEnterOtp stored with setOTP after the server accepted it.
        String session = f.getSession();
        String otp = f.getOTP();

        // Only pwd1 is sent; it equals pwd2 once the checks above have passed.
        PwdResetSetPwdTask task = new PwdResetSetPwdTask(
            fragmentActivity.server,
            fragmentActivity.getApiKey(),
            context,
            this,
            session,
            pwd1,
            otp);

        task.execute();
    }

    @Override
    public void pwdChanged(PwdResetSetPwdResponse resp) {
        // On failure the typed passwords are kept, both fields and the error text are shown in the
        // error style, and the button becomes usable again for another try.
        if(!resp.wasSuccessful()) {
            if (this.et1 != null) {
                this.et1.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et1.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }
            if (this.et2 != null) {
                this.et2.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
                this.et2.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            }
            if (this.errorView != null) {
                this.errorView.setVisibility(View.VISIBLE);
                this.errorView.setText(R.string.lanrotia_pwd_reset_dlg_msg_10);
            }
            enableButtons();
            return;
        }

        // On success the button stays disabled, and the polling id is put on the new fragment
        // before it replaces this one.
        ResetPwdPollingFragment pollingFragment = new ResetPwdPollingFragment();
        pollingFragment.PollingId = resp.getPollingId();
        FragmentUtil.replaceFragment(fragmentActivity, pollingFragment);
    }

    @Override
    public boolean handleCancel() {
        // Shows the shared password-reset cancel dialog and returns true.
        Dialog dlg = OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity);
        dlg.show();
        return true;
    }
}
