package at.prilara.vda;

/**
 * Constants used to call the VDA client.
 */
public class VdaClientConstants {
    // keys for JSONObjects
    public static final String KEY_URL = "url";
    /**
     * The values are literal JSON field names, so changing one changes what the other side must
     * read.
     */
    public static final String KEY_REQ_PARAMS = "reqParams";
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_PAYLOAD = "payload";

    public static final String KEY_SUCCESS = "success";
    public static final String KEY_METHOD = "method";
}
