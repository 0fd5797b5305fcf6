package at.prilara.utils.constants;

/**
 * Header names and values exchanged with the authentication handler. The error header carries one
 * of the codes below.
 */
public class EidConstants {

    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_X_SL_20_OPERATION = "X-SL20Operation";

    public static final String HEADER_AUTH_HANDLER_ERROR = "X-authHandlerError";
    public static final String HEADER_AUTH_HANDLER_OP = "X-authHandlerOp";
    public static final String HEADER_AUTH_HANDLER_OP_VALUE_START = "start";
    public static final String HEADER_AUTH_HANDLER_OP_VALUE_PROCESS = "process";
    public static final String HEADER_AUTH_HANDLER_OP_VALUE_END = "end";

    /**
     * Codes are compared as text, so a numeric code such as "1201" must keep its exact characters.
     */
    public static class AuthHandlerErrorCodes {
        public static final String BINDING_USERSTORE_NOT_FOUND = "userstore.03"; /* Authentication failed: No binding userdata found in userstore! */
        public static final String BINDING_INVALID = "1201"; /*The enrolled binding is invalid. Please enroll the digital ID again.*/
        public static final String APP_ID_INVALID = "1200"; /*Wrong app id.*/
        public static final String USER_CANCELLATION = "1005"; /*User Authentication was canceled by user.*/
        public static final String INTERNAL_ERROR = "9199"; /*Internal error.*/
    }
}
