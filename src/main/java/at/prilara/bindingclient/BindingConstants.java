/*
 * String constants used by the binding client for request parameter names, URL path segments, a
 * request header name, a curve value and QR payload keys. The public ones are available outside
 * the package, while VALUE_SECP_256_R_1, the URL_PATH_ and QR_PARAM_ entries and
 * HEADER_X_REQUESTED_WITH are package-private.
 */
package at.prilara.bindingclient;

public class BindingConstants {
    public static final String PARAM_POST_URL = "postUrl";

    public static final String PARAM_CSR = "csr";
    public static final String PARAM_DEVICE_INFO = "deviceInfo";
    public static final String PARAM_APP_NAME = "appName";
    public static final String PARAM_PACKAGE_NAME = "packageName";
    public static final String PARAM_CURRENT_APP_ID = "currentAppId";
    public static final String PARAM_CURVE_NAME = "curveName";
    static final String VALUE_SECP_256_R_1 = "secp256r1";
    public static final String PARAM_RSA_LENGTH = "rsaLength";
    public static final String PARAM_PREVIOUS_APP_ID = "previousAppId";
    public static final String PARAM_CERTIFICATE = "certificate";
    public static final String PARAM_ATTESTATION_CHAIN = "attestationChain";
    public static final String PARAM_ATTESTATION_CHALLENGE = "attestationChallenge";
    /**
     * PARAM_JOSE_PARAMS and URL_PATH_PARAMS hold the same text "params" but stay separate
     * constants, one naming a parameter and one a path segment.
     */
    public static final String PARAM_JOSE_PARAMS = "params";
    public static final String PARAM_OS = "os";
    public static final String PARAM_SUBJECT = "subject";
    public static final String PARAM_REVOCATION_TOKEN = "revocationToken";
    static final String URL_PATH_PARAMS = "params";
    static final String URL_PATH_BINDING = "binding";
    static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";
    public static final String PARAM_LOGOUT_URL = "logoutUrl";
    static final String QR_PARAM_BINDING_URL = "binding-service";
    static final String QR_PARAM_ENCRYPTED_JWT = "encrypted-jwt";
}
