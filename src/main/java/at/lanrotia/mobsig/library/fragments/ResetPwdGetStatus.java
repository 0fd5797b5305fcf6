/*
 * Asks the server for the state of a password reset and picks the next screen from the answer.
 * onCreateView shows a waiting layout and starts PwdResetGetStatusTask with the server, API key
 * and the activity's binding cert; the task answers through pwdResetStatus. On failure, codes 113
 * and 114 end the flow as expired or revoked certificate, and any other code shows a dialog. On
 * success the session, delivery flag, reset code date and first factor id are stored on the
 * PwdResetActivity before branching, and later screens read them from there.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.task.PwdResetGetStatusCallback;
import at.lanrotia.mobsig.library.task.PwdResetGetStatusTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResetPwdGetStatus extends DefaultFragment implements PwdResetGetStatusCallback {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdGetStatus.class);
	
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = getString(R.string.oegv_pwd_reset_title);
		
        rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
		fragmentActivity.disableBackIcon();
		
        TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
        	text.setText(R.string.oegv_pwd_reset_getstatus);
        }
		
		// The cast requires the hosting activity to be a PwdResetActivity, otherwise a
		// ClassCastException is thrown.
		int bindingCert = ((PwdResetActivity)fragmentActivity).getBindingCert();
        PwdResetGetStatusTask task = new PwdResetGetStatusTask(
        			fragmentActivity.server,
        			fragmentActivity.getApiKey(),
        			context,
        			this,
        			bindingCert);
		task.execute();
		
		return rootView;
	}
	
	@Override
	public void pwdResetStatus(PwdResetStatusResponse resp) {
		if (!resp.wasSuccessful()) {
			Integer errCode = resp.getErrorCode(); 
			LOGGER.error("PwdResetGetStatusTask request failed "+resp.getStatus()+"/"+errCode.toString());
			
			// Codes 113 and 114 end the flow at once without a dialog; every other code goes to
			// the dialog below.
			if (113 == errCode)
			{
				fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED, false);
			}
			else if (114 == errCode)
			{
				fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED, false);
			}
			else
			{	
			    AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
			    // A non-cancelable dialog can't be dismissed by back or an outside tap, so its
			    // button with GENERAL_ERROR is the only way on.
			    builder.setCancelable(false);
			    builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_2));
			    builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_2));
			    builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_2, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			        fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
			      }
			    });
			    try {
			    	builder.show();
			    }
			    catch (Exception e) {
				}
			}
			
			// Returning here keeps the success path from reading fields of a failed response.
			return;
		}

		int status = resp.getPwdResetStatus();
		String locked = resp.getLockedUntil(); 
		int electronicDelivery = resp.getElectronicDelivery();
		PwdResetActivity f = (PwdResetActivity)fragmentActivity;
		// These values are stored before the branch, so every success route, the locked screen
		// included, finds them on the activity.
		f.setSession(resp.getSession());
		f.setElectronicDelivery(electronicDelivery);
		f.setResetCodeDT(resp.getResetCodeDT());
		f.setFirstFactorId(resp.getFirstFactorId());
		
		LOGGER.info("status="+String.valueOf(status));
		
		// A non-empty lockedUntil wins over the status. For example, status 0 with lockedUntil set
		// still shows the locked screen.
		if ((locked != null) && (!locked.isEmpty()))
		{
			ResetPwdLocked l = new ResetPwdLocked();
			// SetLocked runs before the fragment has a view, so it only stores the text, and
			// onCreateView applies it later.
			l.SetLocked(locked);
			FragmentUtil.replaceFragment(fragmentActivity, l);
		}
		else if (status == 0)
		{
			// With a binding cert of 0 the delivery flag is forced to 0 and the choice of delivery
			// is skipped.
			if (f.getBindingCert() == 0)
			{
				// binding cert fehlt
				f.setElectronicDelivery(0);
				FragmentUtil.replaceFragment(fragmentActivity, ResetPwdStart.class);
			}
			else
			{
				// Status 0 with a binding cert: a delivery value of 1 goes straight to the start
				// screen, and any other value, for example 0, goes to the delivery choice.
				if (1 == electronicDelivery)
				{
					FragmentUtil.replaceFragment(fragmentActivity, ResetPwdStart.class);
				}
				else
				{
					FragmentUtil.replaceFragment(fragmentActivity, ResetPwdChooseElectronicDelivery.class);
				}
			}
		}
		else if (10 == status)
		{
			// Status 10 leads to OTP entry.
			FragmentUtil.replaceFragment(fragmentActivity, ResetPwdEnterOtp.class);
		}
		else
		{
			LOGGER.error("unknown status="+String.valueOf(status));
			// Any other status, for example 5, is logged and ends the flow with GENERAL_ERROR.
			fragmentActivity.handleError(ResultCode.GENERAL_ERROR, 1, false);
		}
	}
}
