/*
 * Waits for the password change to complete by polling and then asks the server to close the
 * reset. onCreateView starts an SL2PollingTask with PollingId. pollingFinished starts another poll
 * while the answer says waiting, and once it is finished runs PwdResetFinishedTask with the
 * session stored on PwdResetActivity. finished moves on to ResetPwdFinished only for state 100
 * with the issue flag set; otherwise a dialog ends the flow.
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
import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.PwdResetFinishedCallback;
import at.lanrotia.mobsig.library.task.PwdResetFinishedTask;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdPollingFragment extends DefaultFragment implements SL2PollingTaskListener, PwdResetFinishedCallback {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdPollingFragment.class);
	
	private View rootView = null;
	
	/**
	 * Must be set by whoever creates the fragment before its view is built, since every poll
	 * passes it as is.
	 */
	public String PollingId=null;
	
	public ResetPwdPollingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		title = getString(R.string.oegv_pwd_reset_title);
		
        rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
		fragmentActivity.disableBackIcon();
		
        TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
        	text.setText(R.string.pwd_reset_change_pwd_waiting);
        }

        SL2PollingTask t = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
		t.execute();
	
		return rootView;
	}

	@Override
	public void pollingFinished(SL2PollingResponse response) {
		LOGGER.debug("pollingFinished");
		if (!response.wasSuccessful()) {
			LOGGER.error("pollingFinished erroneous");
			// The failed response's own status is passed on to handleError.
			fragmentActivity.handleError(response.getStatus(), false);
		} else if (response.isWaiting()) {
			// Each waiting answer starts one new task, so polls run one after another. This code
			// sets no cap on the rounds; the chain stops only when the answer is no longer
			// waiting.
			SL2PollingTask t = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
			t.execute();
		} else if (response.isFinished()) {
			PwdResetActivity f = (PwdResetActivity)fragmentActivity;
			// The session comes from the status step, which stored it on the activity.
			String session = f.getSession();
			PwdResetFinishedTask t = new PwdResetFinishedTask(
	    			fragmentActivity.server,
	    			fragmentActivity.getApiKey(),
	    			context,
	    			this,
	    			session);
			t.execute();
		} else {
			LOGGER.error("pollingFinished erroneous");
			fragmentActivity.handleError(response.getStatus(), false);
		}	
	}

	@Override
	public void finished(PwdResetFinishedResponse resp) {
		if (!resp.wasSuccessful()) {
			fragmentActivity.handleError(resp.getStatus(), false);
			return;
		}
		
		int state = resp.getPwdResetStatus();
		boolean issue = resp.getStateIssue();
		
		// Both values must match. For example, state 100 with issue false, or state 50 with issue
		// true, both lead to the error dialog.
		if ((100==state) && (issue==true))
		{
			FragmentUtil.replaceFragment(fragmentActivity, ResetPwdFinished.class);
		}
		else
		{	
		    AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
		    // The dialog can't be dismissed without its button, which ends the flow with
		    // GENERAL_ERROR.
		    builder.setCancelable(false);
		    builder.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_11));
		    builder.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_11));
		    builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_11, new DialogInterface.OnClickListener() {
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
	}
}
