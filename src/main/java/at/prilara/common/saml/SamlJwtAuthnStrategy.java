/*
 * A SAML process step that answers a JSON challenge from the server with a JWT signed through
 * KeyStoreService, sent back in the jwtidp cookie. The cookie jar starts with
 * jwtidp=SendChallenge. When a response body is a JSON object whose action is "challenge", signing
 * runs on a new thread and the response counts as handled; any other response goes to the
 * superclass. After signing, the cookie is set on the process callback and the same URL is loaded
 * again with GET. Failures are wrapped as AuthenticationException and go to the Error given at
 * construction, not to the per-call error callback.
 */
package at.prilara.common.saml;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.SamlProcessStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.SimpleCookieJar;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlJwtAuthnStrategy extends SamlProcessStrategy {

    private static final String JSON_KEY_ACTION = "action";

    private static final String JSON_VALUE_CHALLENGE = "challenge";

    private static final Logger log = LoggerFactory.getLogger(SamlJwtAuthnStrategy.class);

    private final KeyStoreService keyStoreService;

    private final at.prilara.common.Error error;

    private static final String JWT_ISSUER = "https://app.oesterreich.gv.at";

    private final ContextAdapter contextAdapter;

    public SamlJwtAuthnStrategy(KeyStoreService keyStoreService,
                                at.prilara.common.Error error,
                                ContextAdapter contextAdapter,
                                SamlCompletionStrategy samlCompletionStrategy) {
        super(samlCompletionStrategy);
        this.keyStoreService = keyStoreService;
        this.error = error;
        this.contextAdapter = contextAdapter;
    }

    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) {
        // Sends the literal value SendChallenge under the same cookie name that later carries the
        // signed token.
        cookieJar.addCookie(String.format("%s=%s", "jwtidp", "SendChallenge"));
    }

    @Override
    public boolean handleResponse(HttpUrl url, String contentType, String body, Headers headers,
                                  int responseCode, ProcessStrategy.Callback callback,
                                  at.prilara.common.Error errorCb) throws Exception {
        log.debug("handleResponse: {}", contentType);

        // Both the content type and the body must be non-null, but the content type is not checked
        // further; JSON is detected only by the trimmed body starting with "{".
        if (contentType != null && body != null) {
            String trimmedContent = body.trim();
            if (trimmedContent.startsWith("{")) {
                try {
                    // Invalid JSON is caught below and silently falls through to the superclass.
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.has(JSON_KEY_ACTION)
                            && jsonObject.getString(JSON_KEY_ACTION).equals(JSON_VALUE_CHALLENGE)) {
                        // Returns true before signing finishes; the process resumes later from the
                        // worker thread through the callback.
                        new Thread(() -> startJwtAuth(url, jsonObject, callback)).start();
                        return true;
                    }
                } catch (JSONException ignored) { // thrown if its not a json content resource
                }
            }
        }

        // Any body that is not a challenge object is handled by the superclass.
        return super.handleResponse(url, contentType, body, headers, responseCode, callback, errorCb);
    }

    private void startJwtAuth(HttpUrl url, JSONObject o, ProcessStrategy.Callback samlCallback) {
        log.debug("startJwtAuth: {}", o.toString());
        String challenge = null;

        try {
            // A missing or unreadable challenge field is reported through wrapError, and the
            // callback is never resumed.
            challenge = o.getString("challenge");
        } catch (JSONException e) {
            wrapError(e);
            return;
        }

        // The app name from ContextAdapter is the appInstance argument that selects what signs the
        // JWT.
        signChallenge(challenge, url, contextAdapter.getAppName(), (cbUrl, cookie) -> {
            samlCallback.setCookie(cbUrl, cookie);
            samlCallback.resume(cbUrl.toString(), "get", new HashMap<>());
        });
    }

    /**
     * The JWT is signed asynchronously, and the callback fires only on success, from whatever
     * thread the keystore service uses.
     */
    public void signChallenge(String challenge,
                              HttpUrl url,
                              String appInstance,
                              SignChallengeCallback samlCallback) {
        log.debug("signChallenge: '{}', from '{}'", challenge, url);
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();

        // The claims are the fixed issuer, the current time as issued-at, and the echoed
        // challenge; the JWT has no expiry claim, so only the cookie below expires.
        JWTClaimsSet claims =
                builder.issuer(JWT_ISSUER)
                        .issueTime(new Date())
                        .claim("challenge", challenge)
                        .build();

        // 300000 ms is 5 minutes from signing. The cookie is bound to the challenge URL's host
        // with path "/" and holds the JWS in compact serialized form.
        KeyStoreService.SignJwsCallback onComplete = jwsObject -> {
            //set to 5 min
            long expiresAt = System.currentTimeMillis() + 300000;
            Cookie cookie = new Cookie.Builder()
                    .name("jwtidp")
                    .value(jwsObject.serialize())
                    .domain(url.host())
                    .path("/")
                    .expiresAt(expiresAt)
                    .httpOnly()
                    .build();
            samlCallback.setCookieAndLoadUrl(url, cookie);
        };

        // Signing failures take the same error path as a missing challenge field.
        KeyStoreService.CallbackError onError = this::wrapError;

        keyStoreService.signJwsForSamlAuth(appInstance, claims, onComplete, onError);
    }

    private void wrapError(Throwable t) {
        // Logged at error level, then sent to the Error from the constructor.
        final Throwable wrapped = AuthenticationException.build(t, contextAdapter);
        log.error("error", wrapped);
        this.error.error(wrapped);
    }

    /**
     * Receives the challenge URL and the signed cookie once signing succeeds.
     */
    public interface SignChallengeCallback {
        void setCookieAndLoadUrl(HttpUrl url, Cookie cookie);
    }
}
