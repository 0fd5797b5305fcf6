package at.lanrotia.mobsig.library;

/**
 * The result codes that can be reported by the OeGV library.
 * 
 */
public final class ResultCode {
	
	// internal
	// not enough space at the moment, which error occurred
	public final static int GENERAL_ERROR = 1;
	// the user is already registered
	public final static int ALREADY_REGISTERED = 2;
	// the device has no network
	public final static int NO_NETWORK = 3;
	
	// device is not supported (because not SL20 and / or non secure devices)
	public final static int UNSUPPORTED_DEVICE = 4;
	// the user canceled the registration / signature
	public final static int CANCELED = 5;
	// there is no registration yet
	public final static int NOT_REGISTERED = 6;
	// there is no open signature for this user
	public final static int NO_OPEN_SIGNATURE = 7;
	// there is a signature for this user, but it was invalided
	public final static int KEY_INVALIDATED = 8;
	// unknown server / unknown API key
	public final static int UNKNOWN_SERVER = 9;
	// no SL20 of the given user
	public final static int NO_SL20_KEY = 10;
	// missing parameter in request / call
	public final static int MISSING_PARAMETER = 11;
	// we got an error code that we know very well
	public final static int SERVER_MESSAGE = 14;
	// activation code has expired
	public final static int ACTIVATION_CODE_EXPIRED = 12;
	// Key was deleted on server
	public final static int KEY_DELETED = 13;
    //contract not accepted, VDA not activated
    public final static int CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED = 15;
	/**
	 * Values must stay unique. Errors are positive and the success or continuation results count
	 * down from OK = -1. The declaration order does not follow the numbers, since 14 is declared
	 * before 12.
	 */
	public final static int GOTO_HANDYSIGNATUR_LOGIN = 16;
    public final static int GOTO_EID_LOGIN = 17;
    public final static int PROTECTED_DATA_NOT_AVAILABLE = 18;
    public static final int CERTIFICATE_EXPIRED = 19;
    public static final int CERTIFICATE_REVOKED = 20;

    // user has pressed the back button instead of entering the correct password
    public final static int PASSWORD_WRONG_BUTTON = 21;
    // electronic delivery of data could not be started
    public final static int REGISTER_E_DELIVERY = 22;

    // this is not an error code but the success code
	public final static int OK = -1;
	// success codes telling where to continue
	public final static int OK_CONTINUE_AT_HOME = -2;
	public final static int OK_CONTINUE_AT_AUTHORITY = -3;
	// this is not an error code but can be used to identfy that a certificate was issued successfully
	public final static int OK_CERTIFICATE_ISSUE_AT_WORK = -4;
	// success state for the user upgraded to eid
	public final static int OK_UPGRADED_TO_EID = -5;

	/**
	 * These two are negative like the OK codes but are not named as success. Keep that in mind
	 * when results are split by sign.
	 */
	public final static int IDSCREEN_SKIPPED = -6;
	public final static int IDSCREEN_ABORTED = -7;
    /**
     * This is the lowest value in use, so a new negative code would be -9. The next free positive
     * code is 23.
     */
    public final static int OK_PWD_RESET = -8;
	
}
