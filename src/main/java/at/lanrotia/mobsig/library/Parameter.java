package at.lanrotia.mobsig.library;

/**
 * This class provides static parameter names available for client app
 */
public final class Parameter
{
    /** Server URL. */
    public static final String SERVER = "server";
    /** Application name. */
    public static final String APP_NAME = "appName";
    /** API key. */
    public static final String API_KEY = "apiKey";
    /** Friendly name of the device. */
    public static final String DEVICE_FRIENDLY_NAME = "deviceFriendlyName";
    /** OTP value. */
    public static final String OTP = "otp";
    /** Push data. */
    public static final String PUSH_DATA = "pushData";
    /** Binding certificate. */
    public static final String BINDING_CERT = "bindingCert";
    /** Id of the host app. */
    public static final String HOST_APP_ID = "hostAppId";
    /** Key to identify the application signature public key parameter. */
    public static final String APP_SIGNATURE_PUB_KEY = "appSignaturePubKey";
    /** Key of a boolean (true/false) telling whether Push messages should be enabled or disabled for this app. */
    public static final String ENABLE_PUSH = "enablePush";
    /** sign text. */
    public static final String TAG_X = "TagX";
    /** Id of String resource. */
    public static final String BUTTON_LABEL_ID = "ButtonLabelId";
    /** Id of String resource. */
    public static final String HELP_TEXT_ID = "HelpTextId";
    /** Result code. */
    public static final String INNER_RESULT_CODE = "innerResultCode";
    /** Information if result was handled. */
    public static final String INNER_RESULT_IS_HANDLED = "innerResultHandled";
}
