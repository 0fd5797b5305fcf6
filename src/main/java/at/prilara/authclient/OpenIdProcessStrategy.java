/*
 * Supplies the OpenID-style parts of a ProcessStrategy: it records redirect_uri and state from the
 * first request or redirect URL carrying each, adds them to error reports, and decides completion
 * when a redirect reaches the recorded redirect_uri. Concrete subclasses must still provide
 * handleResponse and getRequestHeaders. The isCallAfterCompletion flag links the success checks:
 * once the redirect_uri has been reached, the next response or redirect counts as success.
 */
package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.Error;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class OpenIdProcessStrategy implements ProcessStrategy {
    private static final Logger log = LoggerFactory.getLogger(OpenIdProcessStrategy.class);

    // When true, the first redirect to redirect_uri ends the flow with that URL; when false,
    // AuthClient fetches it and the following step ends the flow.
    private final boolean returnSuccessUrl;

    private boolean isCallAfterCompletion = false;
    private String redirectUri;
    private String state;

    @Override
    public abstract boolean handleResponse(
            HttpUrl url,
            String contentType,
            String bodyString,
            Headers headers,
            int code,
            Callback strategyCallback,
            Error errorCallback);

    @Override
    public void recordResponse(Headers headers) {
        // do nothing
    }

    @Override
    public boolean handleRedirect(
            Uri urlToFollow,
            Headers headers,
            Callback strategyCallback, Error callback) {

        // Always returns false so AuthClient goes on to isRedirectForSuccess.
        recordRedirectUriState(urlToFollow);

        return false;
    }

    @Override
    public boolean isResponseForSuccess(
            HttpUrl url,
            String contentType,
            String body,
            Headers headers,
            int code,
            Callback strategyCallback, Error callback) throws Exception {
        // True only after a redirect to redirect_uri was seen, so before then any response the
        // subclass does not handle makes AuthClient fail the run.
        return isCallAfterCompletion;
    }

    @Override
    public boolean isRedirectForSuccess(Uri urlToFollow) throws IOException {

        // A prefix match, so the redirect_uri followed by a query with code and state still
        // matches.
        if (redirectUri != null &&
                urlToFollow.toString().startsWith(redirectUri)) {

            if (isCallAfterCompletion) {
                return true;
            }

            // Mark the next call to the redirect URL as the last.
            this.isCallAfterCompletion = true;

            final String code = urlToFollow.getQueryParameter("code");
            if (code == null) {
                final String error = urlToFollow.getQueryParameter("error");
                final String errorDescription = urlToFollow.getQueryParameter("error_description");
                // The flag is already set when this throws; for example error=access_denied with
                // no description gives the message access_denied: null.
                throw new IOException(String.format("%s: %s", error, errorDescription));
            } else {
                return returnSuccessUrl;
            }
        }

        // Once completion is flagged, a redirect anywhere else also counts as success.
        return isCallAfterCompletion;
    }

    protected OpenIdProcessStrategy(boolean returnSuccessUrl) {
        this.returnSuccessUrl = returnSuccessUrl;
    }

    @Override
    public void recordRequest(Uri url) {
        recordRedirectUriState(url);
    }

    @Override
    public Map<String, String> getExtraErrorParams() {
        // Only captured values are added, so before any is seen the map is empty.
        final Map<String, String> result = new HashMap<>();
        if (redirectUri != null) {
            result.put("redirect_uri", redirectUri);
        }
        if (state != null) {
            result.put("state", state);
        }
        return result;
    }

    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) { }

    @Override
    public void buildHttpClient(OkHttpClient.Builder builder,
                                BuilderCallback strategyCallback,
                                Error errorCallback) {
        // Continues at once with the builder unchanged.
        strategyCallback.continueWithBuilder(builder);
    }

    protected void recordRedirectUriState(Uri url) {
        final String redirectUriParam = url.getQueryParameter("redirect_uri");
        // The first value wins: later URLs carrying a different redirect_uri or state do not
        // overwrite the recorded ones.
        if (redirectUriParam != null && redirectUri == null) {
            log.debug("recordRedirectUri: " + redirectUriParam);
            redirectUri = redirectUriParam;
        }

        final String stateParam = url.getQueryParameter("state");
        if (stateParam != null && state == null) {
            log.debug("recordState: " + stateParam);
            state = stateParam;
        }
    }
}
