/*
 * Requests the TAN of a registered user: onCreate starts the session timer, rejects unactivated
 * users with NOT_REGISTERED, copies the button label, help text and TagX options from the intent
 * into inherited fields, flags the activity as SL1 and shows RequestTanFragment.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.RequestTanFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity is used for requesting the tan of a registered user.
 */
public class SL1Activity extends BaseOegvActivity {

	private static final Logger LOGGER = LoggerFactory.getLogger(SL1Activity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGGER.debug("Create SL1Activity");
		LOGGER.debug(SystemInfo.getInfoOegv(this));

		super.onCreate(savedInstanceState);

		// Start timer
		SessionTimer.Instance().startTime();

		// check for validity
		if (!PreferenceData.isActivated(this)) {
			// The timer has already started, so it runs even on this error path.
			handleError(ResultCode.NOT_REGISTERED);
			return;
		}

		// Button texts
		buttonLabelId = getIntent().getIntExtra("ButtonLabelId", 0);

		// Help text
		helpTextId = getIntent().getIntExtra("HelpTextId", 0);

		// Tag X
		tagX = getIntent().getBooleanExtra("TagX", false);

        // show-RequestTanFragment
        isSL1Activity = true;
		// Shown only after the intent options are stored, since they are read into the fields set
		// above.
		FragmentUtil.replaceFragment(this, RequestTanFragment.class);
	}

}
