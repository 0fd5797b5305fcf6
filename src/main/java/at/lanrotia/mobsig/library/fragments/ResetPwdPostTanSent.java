/*
 * Confirms that the reset code was sent and explains the next steps, with texts chosen by the
 * electronic-delivery flag on PwdResetActivity. For electronic delivery it fills the main, second,
 * title and ninth texts from the ed_sent strings and hides texts 7 and 8. For post it fills texts
 * 1, 6, 7, 8 and the title from the post_sent strings, puts the tracking link into ##link##, and
 * hides text 9 and the highlight box. setTrackingLink may run before or after onCreateView.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdPostTanSent extends DefaultFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdPostTanSent.class);
	
	private View rootView;

	/**
	 * Starts empty, so without setTrackingLink the ##link## placeholder is replaced with nothing.
	 */
	private String m_TrackingLink = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOGGER.info("onCreateView");
		// Stored in the title field, which the base screen reads.
		title = getActivity().getString(R.string.oegv_pwd_reset_title);
		
        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_post_tan_sent, container, false);
		
		boolean ed = ((PwdResetActivity)fragmentActivity).getElectronicDelivery();
		TextView tv;
		if (ed)
		{
			tv = rootView.findViewById(R.id.pwd_reset_txt);
	        if (tv != null) {
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt1)));
	        }
	        
	        tv = rootView.findViewById(R.id.pwd_reset_txt6);
	        if (tv != null) {
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt2)));
	        }
		    
	        tv = rootView.findViewById(R.id.pwd_reset_txt7);
	        if (tv != null) {
	           	// Clearing and hiding the view with GONE removes its space from the layout instead
	           	// of leaving a blank line.
	           	tv.setText("");
	           	tv.setVisibility(View.GONE);
	        }
	        
	        tv = rootView.findViewById(R.id.pwd_reset_txt8);
	        if (tv != null) {
	        	tv.setText("");
	        	tv.setVisibility(View.GONE);
	        }

	        tv = rootView.findViewById(R.id.pwd_reset_title_post_tan);
	        if (tv != null) {
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_title)));
	        }

	        tv = rootView.findViewById(R.id.pwd_reset_txt9);
	        if (tv != null) {
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt3)));
	        }
		}
		else
		{
			tv = rootView.findViewById(R.id.pwd_reset_txt);
	        if (tv != null) {
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt1)));
	        }
	        
	        tv = rootView.findViewById(R.id.pwd_reset_txt6);
	        if (tv != null) {
	        	// Every ##link## is replaced. For example, "Track at ##link##" with m_TrackingLink
	        	// "L" becomes "Track at L" before the HTML is parsed.
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt2).replaceAll("##link##", m_TrackingLink)));
	        }
		    
	        tv = rootView.findViewById(R.id.pwd_reset_txt7);
	        if (tv != null) {
	           	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt3)));
	        }
	        
	        tv = rootView.findViewById(R.id.pwd_reset_txt8);
	        if (tv != null) {
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt4)));
	        }

	        tv = rootView.findViewById(R.id.pwd_reset_title_post_tan);
	        if (tv != null) {
	        	tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_title)));
	        }

	        tv = rootView.findViewById(R.id.pwd_reset_txt9);
	        if (tv != null) {
	        	tv.setText("");
	        	tv.setVisibility(View.GONE);
	        }
	        
	        View v = rootView.findViewById(R.id.highlightBox);
	        if (v != null)
	        {
	        	// The highlight box is hidden only for post delivery; in electronic mode it keeps
	        	// its layout visibility.
	        	v.setVisibility(View.GONE);
	        }
		}
		
		// The OK button goes through next.
		Button btn = rootView.findViewById(R.id.pwd_ok);
		if (btn != null) {
	      btn.setOnClickListener(new View.OnClickListener() {
	      	public void onClick(View v) {
	      		next();
	      	}
	      });
		}
		
        return rootView;
	}
	
	public void setTrackingLink(String link)
	{
		m_TrackingLink = link;
		
		// Before inflation only the field is stored and onCreateView applies it. Once the view
		// exists, text 6 is rebuilt at once from the post_sent string with the new link.
		if (rootView != null)
		{
			TextView tv = rootView.findViewById(R.id.pwd_reset_txt6);
	        if (tv != null) {
	        	String txt = getString(R.string.oegv_pwd_reset_post_sent_txt2);
	        	tv.setText(Html.fromHtml(txt.replaceAll("##link##", m_TrackingLink)));
	        }
		}
	}
	
	/**
	 * Next and cancel both end the flow with handleError(ResultCode.OK).
	 */
	private void next()
	{
		fragmentActivity.handleError(ResultCode.OK);
	}
			  
	@Override
	public boolean handleCancel() {	
		fragmentActivity.handleError(ResultCode.OK);
		return true;
	}
}
