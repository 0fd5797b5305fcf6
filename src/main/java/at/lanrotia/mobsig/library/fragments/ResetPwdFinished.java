/*
 * Shows the closing screen of the password reset. It inflates the finished layout, turns off the
 * back icon, renders one text as HTML and wires the next button. It keeps no state beyond the
 * inflated root view.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last screen of the password reset. The next button and cancel both end the flow through
 * handleError(ResultCode.OK_PWD_RESET), so they leave it the same way.
 */
public class ResetPwdFinished extends DefaultFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdFinished.class);
	
	private View rootView;

	public ResetPwdFinished() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		// The title field is set before inflation, and the activity reads it from there.
		title = getString(R.string.oegv_pwd_reset_title);
		
        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_finished, container, false);
		// The back icon is disabled here, so leaving this screen goes through the next button or
		// cancel.
		fragmentActivity.disableBackIcon();

		Button buttonNext = rootView.findViewById(R.id.pwd_reset_next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
		}
		
        // The resource text is parsed as HTML so its markup shows as styled text. A layout without
        // this id is skipped instead of failing.
        TextView tv = rootView.findViewById(R.id.pwd_reset_txt9);
        if (tv != null) {
        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_finished_txt)));
        }
		
		return rootView;
	}
	
	private void next()
	{
		fragmentActivity.handleError(ResultCode.OK_PWD_RESET);
	}
			  
	@Override
	public boolean handleCancel() {	
		fragmentActivity.handleError(ResultCode.OK_PWD_RESET);
		return true;
	}

}
