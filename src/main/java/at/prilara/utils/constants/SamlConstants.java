/*
 * Gathers string constants for a cookie key, HTML form element and attribute names, SAML parameter
 * names, a JSON key, a challenge value and HTTP method names. Like the other constants classes,
 * these are compile-time constants that are inlined into the code that uses them.
 */
package at.prilara.utils.constants;

public class SamlConstants {

    //COOKIE
    public static final String COOKIE_KEY_JWTIDP = "jwtidp";

    //HTML FORM
    public static final String HTML_FORM = "form";
    public static final String HTML_FORM_ACTION = "action";
    public static final String HTML_FORM_SUBMIT = "submit";
    public static final String HTML_FORM_USERNAME = "username";
    public static final String HTML_FORM_PASSWORD = "password";

    //FORM ELEMENT
    public static final String FORM_ELEMENT_CONVERSATION = "conversation";
    public static final String FORM_ELEMENT_X_509_PASSTHROUGH = "x509passthrough";

    //JSON
    public static final String JSON_KEY_LOGIN_URL = "LoginURL";

    //JWT IDP
    public static final String JWTIDP_VALUE_SEND_CHALLENGE = "SendChallenge";

    //EXTRA PARAMS
    public static final String SAML_REQUEST = "SAMLRequest";
    /**
     * SAMLRequest, SAMLResponse, SAMLart and RelayState are parameter names fixed by the SAML
     * bindings, so their spelling and case must stay as they are.
     */
    public static final String SAML_RESPONSE = "SAMLResponse";
    public static final String SAML_ARTIFACT = "SAMLart";
    public static final String RELAY_STATE = "RelayState";

    //HTML TAGS
    public static final String HTML_ATTR_NAME = "name";
    public static final String HTML_ATTR_VALUE = "value";
    public static final String HTML_ATTR_TYPE = "type";

    //METHOD
    public static final String METHOD_POST = "post";
    public static final String METHOD_GET = "get";

    /**
     * Holds a header value, not a header name, despite the HEADER_ prefix.
     */
    public static final String HEADER_SL2CLIENTTYPE_NATIVE_APP = "nativeApp";
}
