/*
 * Holds MIME types, short parts of MIME types and HTTP header names as string constants.
 */
package at.prilara.utils.constants;

public class HttpConstants {

    public static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    public static final String CONTENT_TYPE_APPLICATON_JSON = "application/json";
    /**
     * A short part still matches as a substring when a Content-Type value carries extra
     * parameters, as in text/html; charset=UTF-8, which an equality test against the full type
     * would miss.
     */
    public static final String CONTENT_TYPE_PART_HTML = "html";
    public static final String CONTENT_TYPE_PART_JSON = "json";

    /**
     * HTTP treats header names case-insensitively, so these spellings only matter where a name is
     * compared as a plain string.
     */
    public static final String HEADER_SET_COOKIE = "Set-Cookie";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_COOKIE = "Cookie";
    public static final String HEADER_LOCATION = "Location";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_SL2CLIENTTYPE = "SL2ClientType";
    public static final String HEADER_X_MOA_VDA = "X-MOA-VDA";
    public static final String HEADER_BINDING_TOKEN = "X-Binding-Token";
}
