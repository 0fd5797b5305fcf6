/*
 * Runs two server calls in a row while showing the waiting layout. PwdResetPostFinishSigTask gets
 * the session; on success PwdResetSendPostTanTask gets the session and the electronic-delivery
 * flag, both read from PwdResetActivity. On success the second response's tracking link goes to a
 * new ResetPwdPostTanSent, which replaces this screen. A failure at either step shows the same
 * non-cancelable dialog, whose button ends the flow with GENERAL_ERROR.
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
import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.task.PwdResetPostFinishSigTask;
import at.lanrotia.mobsig.library.task.PwdResetPostFinishSigTaskCallback;
import at.lanrotia.mobsig.library.task.PwdResetSendPostTanTask;
import at.lanrotia.mobsig.library.task.PwdResetSendPostTanTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdPostFinishSig extends DefaultFragment implements PwdResetPostFinishSigTaskCallback, PwdResetSendPostTanTaskCallback {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdGetStatus.class);
	
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");
		
        rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
		fragmentActivity.disableBackIcon();
		
        TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
        	text.setText(R.string.oegv_pwd_reset_send_letter);
        }
		
		// The session was stored on the activity by the status step.
		String session = ((PwdResetActivity)fragmentActivity).getSession();

		PwdResetPostFinishSigTask task = new PwdResetPostFinishSigTask(
			fragmentActivity.server,
			fragmentActivity.getApiKey(),
			context,
			this,
			session);
		task.execute();
			
        fragmentActivity.setTitle(R.string.oegv_pwd_reset_title);
        return rootView;
	}

	@Override
	public void finishSig(PwdResetPostFinishSigResponse resp) {
		// Returning on failure keeps the second call from being started.
		if (!resp.wasSuccessful()) {
			LOGGER.error("PwdResetPostFinishSigTask failed");
			showErrorDlg();
			return;
		}	
		
		String session = ((PwdResetActivity)fragmentActivity).getSession();
		// The flag is read only now and comes from what the status step stored on the activity.
		boolean ed = ((PwdResetActivity)fragmentActivity).getElectronicDelivery();
		
		PwdResetSendPostTanTask task = new PwdResetSendPostTanTask(
				fragmentActivity.server,
				fragmentActivity.getApiKey(),
				context,
				this,
				session,
				ed);
		task.execute();
	}
	
	@Override	
	public void postTanSent(PwdResetSendPostTanResponse resp) {
		if (!resp.wasSuccessful()) {
			LOGGER.error("PwdResetSendPostTanTask failed");
			showErrorDlg();
			return;
		}	

		// A new instance has no view yet, so setTrackingLink only stores the link, and
		// onCreateView puts it into the text.
		ResetPwdPostTanSent f = new ResetPwdPostTanSent();
		f.setTrackingLink(resp.getTrackingLink());
		FragmentUtil.replaceFragment(fragmentActivity, f);
	}
	
	private void showErrorDlg()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
	    // With the dialog non-cancelable, its button is the only way out, and it ends with
	    // GENERAL_ERROR.
	    builder.setCancelable(false);
	    builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_4));
	    builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_4));
	    builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_4, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
	      }
	    });
	    // An exception from show is dropped, and then no dialog appears and the flow does not end
	    // here.
	    try {
	    	builder.show();
	    }
	    catch (Exception e) {
	    	
		}
	}

	@Override
	public boolean handleCancel() {	
		// Cancel asks for confirmation. Yes exits with handleError(ResultCode.CANCELED). No has a null listener, so
		// it only closes the dialog and the screen stays. The method returns true either way.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
	    builder.setCancelable(false);
	    builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_close));
	    builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_close));
	    builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_close, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        fragmentActivity.handleError(ResultCode.CANCELED);
	      }
	    });
	    builder.setNegativeButton(R.string.lanrotia_pwd_reset_dlg_btn_close_no, null);
	    try {
	    	builder.show();
	    }
	    catch (Exception e) {
		}
	    
	    return true;
	}
}
