/*
 * Gathers command names, parameter keys and fixed values as public string constants, grouped by
 * the section comments below, so callers refer to one shared literal instead of repeating it.
 */
package at.prilara.common.constants;

/**
 * Collection of constants for VDA/SL API
 */
public class VdaConstants {


	// Commands
	public static final String COMMAND_CALL = "call";
	public static final String COMMAND_CADES = "createCAdES";
	public static final String COMMAND_IDANDPASSWORD = "idAndPassword";
	public static final String COMMAND_JWSTOKENAUTH = "jwsTokenAuth";
	public static final String COMMAND_REDIRECT = "redirect";
	public static final String COMMAND_ERROR = "error";

	// Parameters
	public static final String PARAM_COMMAND = "command";
	/**
	 * Same string as URL_PARAM_SLCOMMAND and IpcConstants.PARAM_SLCOMMAND, so any of the three
	 * yields the same key; changing only one of them would make them disagree.
	 */
	public static final String PARAM_SLCOMMAND = "slcommand";
	public static final String URL_PARAM_SLCOMMAND = "slcommand";
	public static final String PARAM_INCLUDE_TRANSACTION_ID = "includeTransactionID";
    public static final String PARAM_REQ_PARAMS = "reqParams";
    public static final String PARAM_URL = "url";
    public static final String PARAM_NONCE = "nonce";
    public static final String PARAM_METHOD = "method";
    public static final String PARAM_PAYLOAD = "payload";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_RESPID = "respID";

    /**
     * The version key is the single letter v, unlike the longer camelCase keys around it.
     */
    public static final String PARAM_VERSION = "v";
    public static final String PARAM_SL_TRANSACTION_ID = "slTransactionID";
    public static final String PARAM_TRANSACTION_ID = "transactionID";
    public static final String PARAM_REQID = "reqID";
	public static final String PARAM_DATA_URL = "dataUrl";
	public static final String PARAM_KEYALG = "keyAlg";
	public static final String PARAM_ENCODED_PASS = "encodedPass";
    public static final String PARAM_KONTOID = "kontoID";
    public static final String PARAM_NAME = "name";
	public static final String PARAM_IPC_REDIRECT = "IPCRedirect";
    public static final String PARAM_PARAMSCONTAINER = "params";
	public static final String PARAM_SIGNED_PAYLOAD = "signedPayload";
	public static final String PARAM_ERROR_CODE = "errorCode";
	public static final String PARAM_ERROR_MESSAGE = "errorMessage";
	public static final String PARAM_IN_RESPONSE_TO = "inResponseTo";

	// Values
	public static final String VALUE_METHOD_POST = "POST";
	public static final String VALUE_METHOD_GET = "GET";
	public static final String VALUE_KEYALG_PLAIN = "plain";
	public static final String VALUE_KEYALG_PBKDF2 = "PBKDF2";
	public static final String VALUE_HEADER_NATIVE_APP = "nativeApp";
	public static final String VALUE_IPC_SCHEME_VDAAPP = "vdaapp";
	/**
	 * The two IPC scheme values differ in case: vdaapp is lower case and APICALL is upper case.
	 */
	public static final String VALUE_IPC_SCHEME_APICALL = "APICALL";
	/**
	 * Holds the version as the string 10, not as a number.
	 */
	public static final String VALUE_V_10 = "10";

}
