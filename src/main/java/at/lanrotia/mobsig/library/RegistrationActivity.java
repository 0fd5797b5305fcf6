package at.lanrotia.mobsig.library;

import android.os.Bundle;

import at.lanrotia.mobsig.library.activity.BaseOegvActivity;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.RegisterStep1Fragment;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity is doing the whole registration procedure after asking the user
 * for details. If the user is already activated, it reports an error.
 * 
 * 
 */
public class RegistrationActivity extends BaseOegvActivity {

	private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGGER.info("Create RegistrationActivity");
		LOGGER.debug(SystemInfo.getInfoOegv(this));

		super.onCreate(savedInstanceState);

		// Start timer
		SessionTimer.Instance().startTime();

		// Read whether we are in test mode
		testMode = PreferenceData.getTestMode(this);

		// Help text
		helpTextId = getIntent().getIntExtra("HelpTextId", 0);

		// Tag X
		tagX = getIntent().getBooleanExtra("TagX", false);

		// check for already registered
		if (PreferenceData.isActivated(this)) {
			// This check runs after testMode, helpTextId and tagX are read, so those fields are
			// already set even when registration is refused.
			handleError(ResultCode.ALREADY_REGISTERED);
			return;
		}

		// check if we have to upgrade to eid
		if (PreferenceData.hasEidFlag(this)) {
			LOGGER.info("RegistrationActivity has Eid Flag");
			// An EID upgrade returns here, before the device checks, the clearing of preference
			// data and the reading of server and parameters.
			FragmentUtil.replaceFragment(this, EIDGetStatusFragment.class);
			return;
		}

		// check for supported devices
		// no sl20 possible but oegv? no go
		// no sl20 possible, no device sec and unauthenticated? no go
		if (!SystemInfo.sl20possible(this)) {
			// Without SL20, the Oegv theme is always refused. Otherwise the device is refused only
			// when it is not secure and the app data is unauthenticated.
			if (ThemeUtil.isOegv(this)) {
				handleError(ResultCode.UNSUPPORTED_DEVICE);
				return;
			}
			else {
				if (!SystemInfo.deviceSecure(this) && AppData.getInstance().isUnauthenticated()) {
					handleError(ResultCode.UNSUPPORTED_DEVICE);
					return;
				}
			}
		}

		// PreferenceData.clear runs before setServerFromIntent and initParameter, so the stored
		// server and API key come only from this intent.
		LOGGER.debug("Start initializing");

		// cleanup preferenceData
		PreferenceData.clear(this);

		// read the server from the intent
		if (!setServerFromIntent()) {
			handleError(ResultCode.MISSING_PARAMETER);
			return;
		}

		// read the given parameters from the sdk
		if (!initParameter()) {
			handleError(ResultCode.MISSING_PARAMETER);
			return;
		}

		// first screen for user data collection
		RegisterStep1Fragment f = new RegisterStep1Fragment();
		FragmentUtil.replaceFragment(this, f);

	}

	/**
	 * Read the necessary parameter from the SDK and stores them in the global parameter of the library
	 *
	 * @return <code>true</code> if everything important has been stored, <code>false</code> if an error occurred
	 */
	private boolean initParameter() {
		boolean successful = true;
		// API key
		String apiKey = getIntent().getStringExtra("apiKey");
		// A null or empty API key is the only thing that makes this return false. Host app id and
		// device name are optional.
		if (apiKey != null && !apiKey.isEmpty()) {
			PreferenceData.setApiKey(this, apiKey);
		} else {
			successful = false;
			LOGGER.error("Missing API key");
		}

		// optional Host APP id
		hostAppId = getIntent().getStringExtra("hostAppId");
		if (hostAppId == null || hostAppId.isEmpty()) {
			// After this, hostAppId is never null or empty.
			hostAppId = "NO_HOST_APP_ID";
		}

		// optional device name
		deviceFriendlyName = getIntent().getStringExtra("deviceFriendlyName");
		// if no device name provided, try to get the name from the SystemInfo
		if (deviceFriendlyName == null || deviceFriendlyName.isEmpty()) {
			// Used only when the caller passed no device name or an empty one.
			deviceFriendlyName = SystemInfo.getDeviceFriendlyName();
		}

		return successful;
	}

	/**
	 * This function tries to read the server parameter from the intent that started the activity. The parameter must be one of the known servers.
	 * If the parameter is not transmitted in the intent or unknown we can't work and return false
	 *
	 * @return <code>true</code> if parameter is found and okay otherweise <code>false</code>
	 */
	private boolean setServerFromIntent() {
		boolean successful = true;
		String givenServer = getIntent().getStringExtra("server");
		// A switch on a null String throws NullPointerException, so null is handled before the
		// switch.
		if (givenServer == null) {
			successful = false;
		} else {
			switch (givenServer) {
				case Server.TEST:
					server = Server.TEST;
					break;

				case Server.ACCEPTANCE:
					server = Server.ACCEPTANCE;
					break;

				case Server.PRODUCTION:
					server = Server.PRODUCTION;
					break;

				case Server.AUTOMATIC:
					server = Server.AUTOMATIC;
					break;

				// Any string other than the four Server constants is rejected, including a
				// different case or surrounding spaces.
				default:
					successful = false;
					LOGGER.error("Unknown server");
                    break;
			}
		}

		// store in preferenceData
		if (successful) {
			// Only a recognised server is written. On failure the stored value is left as it was.
			PreferenceData.setServer(this, server);
		}

		return successful;
	}

}
