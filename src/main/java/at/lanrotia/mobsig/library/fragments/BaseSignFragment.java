/*
 * Shared base for signing screens that show TAN details. A subclass stores the session and TAN
 * data through init, inflates its own layout into rootView, then calls onCommonCreateView to fill
 * the server, reference value and document count views and to wire the show button. The show
 * button opens ViewData with the TAN's web data URL, and disableButtons and enableButtons toggle
 * the show and send buttons together.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseSignFragment extends DefaultFragment {

	/**
	 * Looked up from buttonNext in onCommonCreateView, but no listener is set on it here, so
	 * subclasses handle sending.
	 */
	protected Button sendButton=null;

	protected Button showButton=null;
	protected View rootView;
	protected String sessionId;
	protected TANData data;
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseSignFragment.class);


	/**
	 * Overrides with false, the same value as the default in DefaultFragment.
	 */
	@Override
	public boolean canChangeOnPushReceived() {
		return false;
	}


	/**
	 * Does nothing until a subclass has set rootView. Without TAN data it logs and swaps in
	 * SignNoTanFragment instead of filling views. Each view is optional: a layout that lacks an id
	 * skips that part.
	 */
	protected void onCommonCreateView() {
		if (rootView == null) {
			return;
		}

		Integer step = 1;
		if (data == null) {
			LOGGER.error("error tandata is null");
			FragmentUtil.replaceFragment(fragmentActivity, SignNoTanFragment.class);
			return;
		}
		
		String serverName = data.getIdentificationURL();
		Integer numDocs = data.getNumDocs();
		String referenceValue = data.getReferenceValue();
		boolean showReferenceValue = data.isShowReferenceValue();

		
		sendButton = rootView.findViewById(R.id.buttonNext);
		showButton = rootView.findViewById(R.id .buttonShow);

		TextView tvTanServer = rootView.findViewById(R.id.sl2_tan_server);
		TextView tvTanReferenceValue = rootView.findViewById(R.id.sl2_tan_reference_value);
		TextView tvTanDocuments = rootView.findViewById(R.id.sl2_tan_documents);
		
		if (tvTanServer != null) {
			tvTanServer.setText(serverName);
		}

		String sReferenceValueHead = getString(R.string.one_tan_reference_value);
		String sNumberOfDocuments = getString(R.string.one_tan_number_of_documents);
		String sDocumentsString = getDocumentsString(numDocs);
		// The reference value is formatted by AccessibilityUtil before the empty check. The line
		// is hidden when the TAN data turns display off or the value is null or empty.
		referenceValue = AccessibilityUtil.formatReferenceValue(referenceValue);

		if (tvTanReferenceValue != null) {
			if (showReferenceValue && referenceValue != null && !referenceValue.isEmpty()) {
				tvTanReferenceValue.setText(sReferenceValueHead + " " + referenceValue);
			} else {
				tvTanReferenceValue.setVisibility(View.GONE);
			}
		}

		if (tvTanDocuments != null) {
			// For 3 documents, Oegv shows "3 " plus the plural document string, while other themes
			// also put the number-of-documents label in front.
			if (sDocumentsString != null && !sDocumentsString.isEmpty ()) {
				// for AT sl2 prog dev it is shown like: 2 documents
				// for oegv we show only the number
				if (ThemeUtil.isOegv(context)) {
					tvTanDocuments.setText(sDocumentsString);
				} else {
					tvTanDocuments.setText(sNumberOfDocuments + " " + sDocumentsString);
				}
			} else {
				tvTanDocuments.setVisibility (View.GONE);
			}
		}

		if (this.showButton!=null) {
			this.showButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					show();
				}
			});

		}
	}

	/**
	 * Must be called before the view is created, since onCommonCreateView and show read data.
	 */
	public void init(String sessionId, TANData data){
		this.sessionId = sessionId;
		this.data = data;
	}



	public void show() {
		
		LOGGER.debug("show pressed");
		Intent myIntent = new Intent(fragmentActivity, ViewData.class);

		myIntent.putExtra("WebDataUrl", data.getWebDataUrl());
		startActivity(myIntent);
		
		
	}

	/**
	 * The singular string is chosen only for exactly 1, so 0 or 2 gives the plural, for example "2
	 * " plus one_tan_documents.
	 */
	private String getDocumentsString(Integer numDocs) {
		String result = "";
		if (1==numDocs) {
			result += numDocs + " " + getString(R.string.one_tan_document);
		} else {
			result += numDocs + " " + getString(R.string.one_tan_documents);
		}
		
		return result;
	}


	protected  void disableButtons() {
		ViewUtils.disable(showButton);
		ViewUtils.disable(sendButton);
	}


	protected void enableButtons() {
		ViewUtils.enable(showButton);
		ViewUtils.enable(sendButton);
	}
}
