/*
 * Base activity that installs one uncaught-exception handler for the whole process and keeps the
 * user inside the app when a result arrives, instead of finishing. Result codes and Status values
 * are mapped to a fragment swap through FragmentUtil or to an ErrorMsgFragment message.
 * pinRequired decides from AppData, UserPreferences and PreferenceData whether a PIN must be
 * entered.
 */
package at.lanrotia.mobsig.library.activity;

import android.os.Bundle;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.ErrorMsgFragment;
import at.lanrotia.mobsig.library.fragments.LoadSignerDataFragment;
import at.lanrotia.mobsig.library.fragments.SignNoTanFragment;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.util.LanroTiaUncaughtExceptionHandler;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of A-Trust activities.
 */
public class BaseLanroTiaActivity extends BaseAppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseLanroTiaActivity.class);

    /**
     * Static, so one handler outlives each activity instance; each new instance is attached to it
     * through setActivity.
     */
    private static LanroTiaUncaughtExceptionHandler unCaughtExceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);

        // Created on the first onCreate only; later instances just retarget the existing handler
        // to themselves.
        if (unCaughtExceptionHandler == null) {
            unCaughtExceptionHandler = new LanroTiaUncaughtExceptionHandler(this);
        } else {
            unCaughtExceptionHandler.setActivity(this);
        }
        Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is installed again only when something else has replaced the process default
        // since the last time.
        if (exceptionHandler != unCaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptionHandler);
        }
    }

    @Override
    public void handleError(int resultCode, int innerResultCode, boolean innerResultHandled, boolean isSL2Command) {
        // ResultCode.OK is -1, so only that code logs at info level. Other negative codes that are
        // handled below still log as errors.
        if (ResultCode.OK == resultCode) {
            LOGGER.info("handleError with resultCode=OK, innerResultCode=" + innerResultCode + ", handled=" + innerResultHandled + ", isSL2Command=" + isSL2Command);
        } else {
            LOGGER.error("handleError with resultCode=" + resultCode + ", innerResultCode=" + innerResultCode + ", handled=" + innerResultHandled + ", isSL2Command=" + isSL2Command);
        }
        // A handled inner result skips the switch and always goes to the no-TAN sign screen,
        // whatever the outer code. Through the two-argument base method this happens when isOegv
        // is true; otherwise handled is false, so for example NO_NETWORK reaches the network
        // message below.
        if (innerResultHandled) {
            FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
        } else {
            // The OK codes -3 to -1, ALREADY_REGISTERED, NO_OPEN_SIGNATURE and CANCELED restart at
            // the no-TAN sign screen. Any code not listed falls to the generic error message.
            switch (resultCode) {
                // An upgrade to eID reloads signer data instead of returning to the sign screen.
                case ResultCode.OK_UPGRADED_TO_EID:
                    LOGGER.info("OK_UPGRADED_TO_EID");
                    FragmentUtil.replaceFragment(this, LoadSignerDataFragment.class);
                    break;
                case ResultCode.OK_CERTIFICATE_ISSUE_AT_WORK:
                    ErrorMsgFragment.showUserMessage(this, R.string.error_certificate_issue_at_work);
                    break;
                case ResultCode.OK_CONTINUE_AT_AUTHORITY:
                case ResultCode.OK_CONTINUE_AT_HOME:
                case ResultCode.OK:
                case ResultCode.ALREADY_REGISTERED:
                case ResultCode.NO_OPEN_SIGNATURE:
                    FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                    break;
                case ResultCode.NO_NETWORK:
                    LOGGER.error("NO_NETWORK");
                    ErrorMsgFragment.showUserMessage(this, R.string.error_network);
                    break;
                case ResultCode.UNSUPPORTED_DEVICE:
                    LOGGER.error("UNSUPPORTED_DEVICE");
                    ErrorMsgFragment.showUserMessage(this, R.string.error_not_supported);
                    break;
                case ResultCode.CANCELED:
                    LOGGER.error("CANCELED - go to start hell/no tan");
                    FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                    break;
                case ResultCode.NOT_REGISTERED:
                    LOGGER.error("NOT_REGISTERED");
                    goToStartFragment();
                    break;
                // The key-invalidated message offers a button to settings, while KEY_DELETED below
                // uses setNextToSettings instead.
                case ResultCode.KEY_INVALIDATED:
                    LOGGER.error("KEY_INVALIDATED");
                    ErrorMsgFragment keyInvalidated = new ErrorMsgFragment();
                    keyInvalidated.setMessage(R.string.error_key_invalidated);
                    keyInvalidated.setButtonToSettings(true);
                    FragmentUtil.replaceFragment(this, keyInvalidated);
                    break;
                // UNKNOWN_SERVER, MISSING_PARAMETER and SERVER_MESSAGE show the same generic
                // message as the default branch; only their log lines differ.
                case ResultCode.UNKNOWN_SERVER:
                    LOGGER.error("UNKNOWN_SERVER");
                    ErrorMsgFragment.showGenericErrorMessage(this);
                    break;
                case ResultCode.NO_SL20_KEY:
                    LOGGER.error("NO_SL20_KEY");
                    ErrorMsgFragment.showUserMessage(this, R.string.error_no_sl2_key);
                    break;
                case ResultCode.MISSING_PARAMETER:
                    LOGGER.error("MISSING_PARAMETER");
                    ErrorMsgFragment.showGenericErrorMessage(this);
                    break;
                // An expired activation code is logged at info level and restarts registration
                // through goToStartFragment, the same as NOT_REGISTERED.
                case ResultCode.ACTIVATION_CODE_EXPIRED:
                    LOGGER.info("ACTIVATION_CODE_EXPIRED - register step 1");
                    goToStartFragment();
                    break;
                case ResultCode.KEY_DELETED:
                    LOGGER.error("KEY_DELETED");
                    ErrorMsgFragment keyDeleted = new ErrorMsgFragment();
                    keyDeleted.setMessage(R.string.error_key_deleted);
                    keyDeleted.setNextToSettings(true);
                    FragmentUtil.replaceFragment(this, keyDeleted);
                    break;
                case ResultCode.SERVER_MESSAGE:
                    LOGGER.error("SERVER_MESSAGE");
                    ErrorMsgFragment.showGenericErrorMessage(this);
                    break;
                // This code leads to the eID status screen rather than to a message.
                case ResultCode.CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED:
                    LOGGER.error("CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED");
                    FragmentUtil.replaceFragment(this, EIDGetStatusFragment.class);
                    break;
                default:
                    ErrorMsgFragment.showGenericErrorMessage(this);
            }
        }
    }

    @Override
    public void handleError(Status status, boolean addSLCommand) {
        // Every status, OK included, is logged at error level.
        LOGGER.error("handleError with status=" + status + ", addSLCommand=" + addSLCommand);
        switch (status) {
            // Only OK, PIN_REQUIRED and NETWORK_ERROR have their own action;
            // ERROR_WITH_USER_MESSAGE and all other values show the generic message.
            case OK:
                FragmentUtil.replaceFragment(this, SignNoTanFragment.class);
                break;
            case PIN_REQUIRED:
                goToStartFragment();
                break;
            case NETWORK_ERROR:
                ErrorMsgFragment.showUserMessage(this, R.string.error_network);
                break;
            case ERROR_WITH_USER_MESSAGE:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
            default:
                ErrorMsgFragment.showGenericErrorMessage(this);
                break;
        }
    }

    /**
     * Decide, if pin is required
     * @return yes (true) or no (false)
     */
    public boolean pinRequired() {
        // An authenticated session never needs a PIN. Otherwise a PIN is needed if the app PIN
        // preference is on or a PIN is stored. For example, unauthenticated with no app PIN needed
        // but a stored PIN gives true, and with neither gives false.
        boolean toReturn = false;
        LOGGER.debug("BaseLanroTiaActivity pinRequired");
        if (!AppData.getInstance().isUnauthenticated()) {
            LOGGER.debug("is authenticated");
            toReturn = false;
        } else if (UserPreferences.isAppPinNeeded(this)) {
            LOGGER.debug("isAppPinNeeded = true");
            toReturn = true;
        } else if (PreferenceData.isPinSet(this)) {
            LOGGER.debug("isPinSet = true");
            toReturn = true;
        } else {
            LOGGER.debug("no pin condition");
        }
        LOGGER.debug("pinRequired " + toReturn);
        return toReturn;
    }

    /**
     * Adds nothing; this override only calls the base method.
     */
    @Override
    public void updateActivationState() {
        super.updateActivationState();
    }

}
