/*
 * Starts the signature process: onCreate starts the session timer, then delegates intent parsing
 * and checks to SL2ActivityFunctions, and only if they pass lets it choose the first fragment.
 */
package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.SL2ActivityFunctions;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity handles the signature process.
 */
public class SL2Activity extends BaseOegvActivity {

	private static final Logger LOGGER = LoggerFactory.getLogger(SL2Activity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGGER.debug("Create SL2Activity");
		LOGGER.debug(SystemInfo.getInfoOegv(this));

		super.onCreate(savedInstanceState);

		// Start timer
		SessionTimer.Instance().startTime();

		if (!SL2ActivityFunctions.readIntentDataAndChecks(this, getIntent())) {
			// On a false result no fragment is shown.
			return;
		}

		SL2ActivityFunctions.gotoInitialFragment(this);
	}

}
