package at.lanrotia.mobsig.library.constants;

import at.lanrotia.mobsig.library.Server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoints and reply-signing keys of the signature server, per server name (the
 * {@link Server} constants, as stored in the preferences).
 *
 * <p>Every URL is built from a base URL, by default {@code "https://" + host}, where the host is
 * the server name itself. {@link Server#AUTOMATIC}, null and "" mean the production server. Any
 * other unknown name is taken as a host name as it is; such a server has no signing key, so its
 * replies never pass the signature check.</p>
 *
 * <p>Paths (BASE = base URL):</p>
 * <pre>
 * usage              BASE/app/usage                 [?sid=SID]
 * activation step N  BASE/app/activation?step=N     [&amp;sid=SID]   (N = 0, 1, 2, 9, 14, 15)
 * activation code    BASE/app/activationcode
 * activation status  BASE/app/activationstatus
 * polling (GET)      BASE/app/polling?pollid=ID
 * JSON usage (JOSE)  BASE/app/json
 * server info (GET)  BASE/app/serverinfo
 * browser page       BASE/activation
 * </pre>
 * Query values are URL-encoded (UTF-8).
 *
 * <p>A local run can point a server name at a stand-in with
 * {@link #setOverride(String, String, byte[])}. The override is looked up under the name as given
 * first, then under the name it resolves to (so an override for {@link Server#PRODUCTION} also
 * covers {@link Server#AUTOMATIC}).</p>
 */
public final class SignatureServerConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureServerConfig.class);

    private static final String UTF_8 = "UTF-8";
    private static final String HTTPS = "https://";

    private static final String PATH_USAGE = "/app/usage";
    private static final String PATH_ACTIVATION = "/app/activation";
    private static final String PATH_ACTIVATION_CODE = "/app/activationcode";
    private static final String PATH_ACTIVATION_STATUS = "/app/activationstatus";
    private static final String PATH_POLLING = "/app/polling";
    private static final String PATH_JSON_USAGE = "/app/json";
    private static final String PATH_SERVER_INFO = "/app/serverinfo";
    private static final String PATH_BROWSER = "/activation";

    private static final String PARAM_SID = "sid";
    private static final String PARAM_STEP = "step";
    private static final String PARAM_POLL_ID = "pollid";

    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;

    private static final Map<String, ServerOverride> OVERRIDES = new ConcurrentHashMap<>();

    private SignatureServerConfig() {
    }

    /**
     * Base URL and reply-signing key replacing the defaults of one server name.
     */
    private static final class ServerOverride {
        final String baseUrl;
        final byte[] publicSigningKey;

        ServerOverride(String baseUrl, byte[] publicSigningKey) {
            this.baseUrl = baseUrl;
            this.publicSigningKey = publicSigningKey;
        }
    }

    // ********************************
    // overrides for local runs
    // ********************************

    /**
     * Points a server name at another base URL and reply-signing key.
     *
     * @param server           server name as stored in the preferences, e.g. {@link Server#TEST}
     * @param baseUrl          scheme, host and port, e.g. "https://127.0.0.1:8443"; null keeps the
     *                         default base URL
     * @param publicSigningKey X.509 SubjectPublicKeyInfo DER of the EC key the replies are signed
     *                         with; null leaves the server without a key (replies fail)
     */
    public static void setOverride(String server, String baseUrl, byte[] publicSigningKey) {
        if (server == null) {
            throw new IllegalArgumentException("server must not be null");
        }
        OVERRIDES.put(server, new ServerOverride(stripTrailingSlash(baseUrl),
                publicSigningKey == null ? null : publicSigningKey.clone()));
    }

    public static void clearOverrides() {
        OVERRIDES.clear();
    }

    // ********************************
    // server names
    // ********************************

    /**
     * Maps AUTOMATIC, null and "" to the production server; every other name stays as it is.
     */
    private static String resolve(String server) {
        if (server == null || server.isEmpty() || Server.AUTOMATIC.equalsIgnoreCase(server)) {
            return Server.PRODUCTION;
        }
        if (Server.TEST.equalsIgnoreCase(server)) {
            return Server.TEST;
        }
        if (Server.ACCEPTANCE.equalsIgnoreCase(server)) {
            return Server.ACCEPTANCE;
        }
        if (Server.PRODUCTION.equalsIgnoreCase(server)) {
            return Server.PRODUCTION;
        }
        return server.trim();
    }

    private static ServerOverride findOverride(String server) {
        ServerOverride o = null;
        if (server != null) {
            o = OVERRIDES.get(server);
        }
        if (o == null) {
            o = OVERRIDES.get(resolve(server));
        }
        return o;
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u.isEmpty() ? null : u;
    }

    /**
     * "https://" + host of the server, or the overriding base URL.
     */
    private static String getBaseURL(String server) {
        ServerOverride o = findOverride(server);
        if (o != null && o.baseUrl != null) {
            return o.baseUrl;
        }
        return HTTPS + resolve(server);
    }

    // ********************************
    // URLs
    // ********************************

    public static String getUsageURL(String server) {
        return getBaseURL(server) + PATH_USAGE;
    }

    public static String getUsageURL(String server, String sessionId) {
        return getUsageURL(server) + "?" + PARAM_SID + "=" + encode(sessionId);
    }

    public static String getPollingURL(String server, String pollingId) {
        return getBaseURL(server) + PATH_POLLING + "?" + PARAM_POLL_ID + "=" + encode(pollingId);
    }

    /**
     * Step 0 starts the registration; there is no session yet.
     */
    public static String getActivationStep0URL(String server) {
        return getBaseURL(server) + PATH_ACTIVATION + "?" + PARAM_STEP + "=" + STEP_0;
    }

    /**
     * Step 1 sends the Diffie-Hellman public key of the app.
     */
    public static String getActivationStep1URL(String server, String sessionId) {
        return getActivationStepURL(server, sessionId, STEP_1);
    }

    /**
     * Step 2 finishes a registration without QR code.
     */
    public static String getActivationStep2URL(String server, String sessionId) {
        return getActivationStepURL(server, sessionId, STEP_2);
    }

    /**
     * Any registration step; the step number equals the inner command type sent to it (9 = with
     * QR code, 14 = eID registration, 15 = eID preregistration). A null session id is left out.
     */
    public static String getActivationStepURL(String server, String sessionId, int step) {
        String url = getBaseURL(server) + PATH_ACTIVATION + "?" + PARAM_STEP + "=" + step;
        if (sessionId != null) {
            url += "&" + PARAM_SID + "=" + encode(sessionId);
        }
        return url;
    }

    public static String getActivationCodeURL(String server) {
        return getBaseURL(server) + PATH_ACTIVATION_CODE;
    }

    public static String getActivationStatusURL(String server) {
        return getBaseURL(server) + PATH_ACTIVATION_STATUS;
    }

    /**
     * The page the user opens in a browser to enter the activation code.
     */
    public static String getBrowserURL(String server) {
        return getBaseURL(server) + PATH_BROWSER;
    }

    public static String getJsonUsageURL(String server) {
        return getBaseURL(server) + PATH_JSON_USAGE;
    }

    public static String getServerInfoURL(String server) {
        return getBaseURL(server) + PATH_SERVER_INFO;
    }

    // ********************************
    // reply signing key
    // ********************************

    /**
     * The public key the server signs its replies with, as X.509 SubjectPublicKeyInfo DER (EC
     * P-256, SHA256withECDSA, see EcdsaUtil). Null when no key is known for the server, which
     * makes every signature check fail.
     */
    public static byte[] getPublicSigningKey(String server) {
        ServerOverride o = findOverride(server);
        // The reply-signing keys of the real servers are not known here, so without an override
        // there is no key and the replies of these servers fail the signature check.
        byte[] key = (o != null) ? o.publicSigningKey : null;
        if (key == null) {
            LOGGER.error("no public signing key configured for server " + server);
            return null;
        }
        return key.clone();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
