/*
 * Collects the password for the SL2 step and submits it together with the stored phone number and
 * the session id that the creating code assigns to SessionId. submitData disables the buttons,
 * shows the spinner and runs SL2PollingIdSubmitPasswordTask, whose result comes back in
 * pollingIdReceived. Success replaces this screen with SL2PollingFragment, carrying the polling id
 * and the session id. A readable server error keeps the user here with the password cleared and
 * input re-enabled. Other failures go to the activity's error handling. Layout, title and cancel
 * behaviour depend on whether ThemeUtil reports the OEGV theme and, for OEGV, on the activity's
 * helpTextId.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitPasswordTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PasswordFragment extends DefaultFragment implements SL2PollingIdListener
{
	 private static final Logger LOGGER = LoggerFactory.
	        getLogger(SL2PasswordFragment.class);
	 
	 private View rootView = null;
	 private ProgressBar progressBar = null;
	 private Button buttonNext = null;
	 private Button buttonBack = null;
	 /**
	  * Assigned by the code that creates this fragment; passed unchanged to the submit task and
	  * forwarded to SL2PollingFragment on success.
	  */
	 public String SessionId = null;
	 /**
	  * Optional view; when present, tapping it toggles the keyboard and reports
	  * PASSWORD_WRONG_BUTTON to the activity.
	  */
	 public TextView pwdWrong = null;

	 /**
	  * Set once the server returned a readable error message and never reset. It makes an OEGV
	  * cancel use handleError(ResultCode.CANCELED, ResultCode.SERVER_MESSAGE, true) instead of
	  * handleError(ResultCode.CANCELED).
	  */
	 private boolean hadServerError = false;

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		// Three layouts: OEGV with helpTextId 1 uses the first-signature layout and title, OEGV
		// with any other value uses the regular OEGV password layout, and every non-OEGV theme
		// uses the lanrotia layout.
		Integer resourceId = R.layout.fragment_lanrotia_sl2_password;
		if (ThemeUtil.isOegv(context)) {
			 if (1 == fragmentActivity.helpTextId) {
				 resourceId = R.layout.fragment_oegv_sign_password_first_sig;
				 title = this.getActivity().getString(R.string.oegv_eid_first_sig_title);
			 }
			 else
			 {
				 resourceId = R.layout.fragment_oegv_sign_password;
				 title = this.getActivity().getString(R.string.sign_password_oegv_title);
			 }
		} else {
			resourceId = R.layout.fragment_lanrotia_sl2_password;
			title = this.getActivity().getString(R.string.sign_password_lanrotia_title);
		}
		rootView = inflater.inflate(resourceId, container, false);
		// Outside OEGV the phone field shows the last stored number and cannot take focus, so it
		// is display only; under OEGV the activity's back icon is disabled instead.
		if (!ThemeUtil.isOegv(context)) {
			EditText et = rootView.findViewById(R.id.sl2_tel);
			if (null != et) {
				et.setFocusableInTouchMode(false);
				et.setFocusable(false);
				et.setText(PreferenceData.getLastPhoneNumber(context));
			}
		} else {
			fragmentActivity.disableBackIcon();
		}
		EditText editText = rootView.findViewById(R.id.sl2_pwd);
		if (editText != null) {
			editText.requestFocus();
		}

		pwdWrong = rootView.findViewById(R.id.idPwdWrong);
		progressBar = rootView.findViewById(R.id.progressBar2);
		buttonNext = rootView.findViewById(R.id.buttonNext);
		buttonBack = rootView.findViewById(R.id.buttonBack);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		// helpTextId 1 relabels the next button under either theme.
		if (1 == fragmentActivity.helpTextId) {
			this.buttonNext.setText(this.getString(R.string.oegv_sl2_login));
		}
		if (null != buttonNext) {
			this.buttonNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					submitData(v);
				}
			});
		}
		if (null != buttonBack) {
			this.buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					cancel();
				}
			});
		}

		if (null != pwdWrong) {
			this.pwdWrong.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard, which onCreateView forced open, before reporting
					// to the activity.
					imm.toggleSoftInputFromWindow(v.getRootView().getWindowToken(), 0, 0);
					fragmentActivity.handleError(ResultCode.PASSWORD_WRONG_BUTTON, ResultCode.PASSWORD_WRONG_BUTTON, false);
				}
			});
		}

		// show keyboard when fragment is created
		fragmentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The window resizes around the keyboard, and the keyboard is forced open so the focused
		// password field can be typed into at once.
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		 return rootView;
	 }

	 /**
	  * Both buttons stay disabled until switchToInputViewAndShowKeyboard re-enables them after a
	  * server error message; other outcomes hand control to the activity or to the next fragment.
	  */
	 private void disableButtons() {
		 ViewUtils.disable(buttonNext);
		 ViewUtils.disable(buttonBack);
	 }
	 
	 public void submitData( View v )
	 {
		 disableButtons();
		 if (null != progressBar) {
			 progressBar.setVisibility(View.VISIBLE);
		 }

		 // The phone number is read from preferences, the same stored value the phone field
		 // displays outside OEGV.
		 String mobilePhoneNumber = PreferenceData.getLastPhoneNumber(context);
		 
		 EditText passwordEditText = rootView.findViewById(R.id.sl2_pwd);
		 String password = passwordEditText.getText().toString();

		 // The result is delivered to pollingIdReceived because this fragment is passed as the
		 // listener.
		 SL2PollingIdSubmitPasswordTask t2 = new SL2PollingIdSubmitPasswordTask(
					fragmentActivity.server,
					fragmentActivity.getApiKey(),
					context,
					this,mobilePhoneNumber, password, SessionId);
		t2.execute();

		//close keyboard from activity
		InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the keyboard opened in onCreateView after the task has been started.
		imm.toggleSoftInputFromWindow(v.getRootView().getWindowToken(), 0, 0);
	 }

	 public void cancel() {
		 LOGGER.debug("cancel pressed");

		 disableButtons();
		 // Outside OEGV a cancel always reports CANCELED with true; under OEGV the form of the
		 // call depends on hadServerError.
		 if (ThemeUtil.isOegv(context)) {
			 if (hadServerError) {
				 fragmentActivity.handleError(ResultCode.CANCELED, ResultCode.SERVER_MESSAGE, true);
			 } else {
				 fragmentActivity.handleError(ResultCode.CANCELED);
			 }
		 } else {
			 fragmentActivity.handleError(ResultCode.CANCELED, true);
		 }
	 }

	 @Override
	 public void pollingIdReceived(SL2IdResponse response) {
		 LOGGER.debug("pollingIdReceived");
		 // Network errors end with NO_NETWORK; a non-empty server message is shown and the screen
		 // is reset for another attempt; any other failure forwards the response status.
		 if (!response.wasSuccessful()) {
			 if (response.getStatus() == Status.NETWORK_ERROR) {
				 fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
			 } else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
				 NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
				 // Buttons and keyboard are restored first; the password clear and spinner hide
				 // are then posted to the UI thread.
				 switchToInputViewAndShowKeyboard();
				 resetViewData();
				 hadServerError = true;
			 } else {
				 LOGGER.error("pollingIdReceived erroneous");
				 fragmentActivity.handleError(response.getStatus(), true);
			 }
		 } else {
			 // Success hands over the polling id from the response together with this screen's
			 // SessionId.
			 SL2PollingFragment f = new SL2PollingFragment();
			 f.PollingId = response.getPollingId();
			 f.SessionId = SessionId;
			 FragmentUtil.replaceFragment(fragmentActivity, f);
		 }
	 }

	 private void resetViewData() {
		 fragmentActivity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 // Both the password clear and the spinner hide sit inside this check, so neither
				 // happens when the layout has no progress bar.
				 if (null != progressBar) {
					 EditText editText = rootView.findViewById(R.id.sl2_pwd);
					 if (null != editText) {
						 editText.setText("");
					 }
					 progressBar.setVisibility(View.GONE);
				 }
			 }
		 });
	 }


	 private void switchToInputViewAndShowKeyboard() {

		 // Unlike onCreateView, these lookups are not null-checked, so the layout must contain the
		 // password field, and outside OEGV the phone field.
		 if (!ThemeUtil.isOegv(context)) {
			 EditText et = rootView.findViewById(R.id.sl2_tel);
			 et.setFocusableInTouchMode(false);
			 et.setFocusable(false);
			 et.setText(PreferenceData.getLastPhoneNumber(context));
		 }
		 EditText editText = rootView.findViewById(R.id.sl2_pwd);
		 editText.requestFocus();
		 fragmentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		 InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		 ViewUtils.enable(buttonBack);
		 ViewUtils.enable(buttonNext);
	 }
}
