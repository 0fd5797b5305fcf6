/*
 * Holds KEY_ strings that name the entries of a result and VALUE_ strings that such entries can
 * hold.
 */
package at.prilara.utils.constants;

public class SamlInternalResults {

    public static final String KEY_TYPE = "type";
    public static final String KEY_COOKIE_URL = "cookieUrl";
    public static final String KEY_COOKIE = "cookie";
    public static final String KEY_SAML_RESPONSE = "samlResponse";
    public static final String KEY_SAML_ARTIFACT = "samlArtifact";
    public static final String KEY_POST_URL = "postUrl";
    public static final String KEY_RELAY_STATE = "relayState";
    public static final String KEY_URL = "url";
    public static final String KEY_REDIRECTED_URL = "redirectedUrl";

    /**
     * This text is the same as KEY_COOKIE, so an equality test alone cannot tell whether the
     * string was used as a key or as a value.
     */
    public static final String VALUE_COOKIE = "cookie";
    public static final String VALUE_POST = "post";
    public static final String VALUE_ARTIFACT = "artifact";

}
