/*
 * Tells the user the password reset is locked, putting the lockedUntil text into the ##date##
 * placeholder of a resource string. The text can arrive before or after the view exists. SetLocked
 * stores it in m_locked and rewrites the message only if the view is already inflated, while
 * onCreateView uses whatever m_locked holds at that moment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdLocked extends DefaultFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdLocked.class);
	
	private View rootView;

	/**
	 * Starts empty, so if SetLocked is never called the placeholder is replaced with nothing.
	 */
	private String m_locked = "";
	
	public ResetPwdLocked() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		
        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_locked, container, false);
		fragmentActivity.disableBackIcon();

        TextView text = rootView.findViewById(R.id.error_message);
        if (text != null)
        {
            String t = fragmentActivity.getText(R.string.oegv_pwd_reset_locked).toString();
            // replaceAll swaps every occurrence. For example, "Locked until ##date##" with
            // m_locked "X" becomes "Locked until X".
            t = t.replaceAll("##date##", m_locked);
        	text.setText(t);
        }
        
        Button btn = rootView.findViewById(R.id.btnCancel);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                	// Cancel ends the flow with handleError(ResultCode.CANCELED, ResultCode.CANCELED, true).
                	fragmentActivity.handleError(ResultCode.CANCELED, ResultCode.CANCELED, true);
                }
            });        	
        }
       
        // The title is set on the activity directly, not through the title field the other screens
        // use.
        fragmentActivity.setTitle(R.string.oegv_pwd_reset_title);
		
		return rootView;
	}
	
	public void SetLocked(String locked)
	{
		m_locked = locked;
		// Called before onCreateView, as ResetPwdGetStatus does, it stops here and the stored
		// value is used at inflation.
		if (rootView == null)
			return;
		
        TextView text = rootView.findViewById(R.id.error_message);
        if (text != null)
        {
            String t = fragmentActivity.getText(R.string.oegv_pwd_reset_locked).toString();
            t = t.replaceAll("##date##", m_locked);
        	text.setText(t);
        }
	}
}
