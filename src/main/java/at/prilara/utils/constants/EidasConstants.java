/*
 * Holds string constants: nine parameter keys, two marker values and two HTTP header names. Each
 * is a public static final String, so Java inlines it into the code that uses it, and a changed
 * value only takes effect once that code is recompiled.
 */
package at.prilara.utils.constants;

public class EidasConstants {

    public static final String PARAM_QR_CODE_RESULT = "qrCodeResult";
    public static final String PARAM_VIEW_NAME = "viewName";
    public static final String PARAM_RESUME_IN_WEB = "resumeInWeb";
    public static final String PARAM_MSG = "msg";
    public static final String PARAM_CONTEXT_PATH = "contextPath";
    public static final String PARAM_FORM = "form";
    public static final String PARAM_PARAMS = "params";
    public static final String PARAM_PENDING_ID = "pendingid";
    public static final String PARAM_SUBMIT_ENDPOINT = "submitEndpoint";

    /**
     * These two are values rather than keys, written in camel case unlike the lower-case pendingid
     * key.
     */
    public static final String VALUE_QR_CODE_SCAN_OPERATION = "qrCodeScanOperation";
    public static final String VALUE_WAIT_FOR_AUTH_FINISHED = "waitForAuthFinished";

    public static final String HEADER_X_BINDING_WAIT_AUTH = "X-BINDING-WAIT_AUTH";
    /**
     * Retry-After is the standard HTTP header, whose value is either a number of seconds or an
     * HTTP date.
     */
    public static final String HEADER_RETRY_AFTER = "Retry-After";

}
