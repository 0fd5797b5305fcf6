/*
 * Drives a SAML login by inspecting HTTP responses and redirects, and hands finished results to
 * the SamlCompletionStrategy given at construction. isRedirectForSuccess catches redirects that
 * carry a SAMLart query parameter. handleResponse sends HTML bodies to form handling, which either
 * forwards a SAMLResponse form or submits an x509passthrough form, and sends JSON bodies to a GET
 * of their LoginURL. Once an artifact or POST assertion has been forwarded, the
 * isCallAfterCompletion flag makes a later redirect or response carrying Set-Cookie count as
 * success and go to completeCookie. Follow-up requests go back through the Callback on a new
 * thread.
 */
package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.OrgJsonFix;
import at.prilara.common.VdaHeader;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle SAML Artifact responses
 * Delegate completion to an App-specific SamlCompletionStrategy
 */
public abstract class SamlProcessStrategy implements ProcessStrategy {
    private static final Logger log = LoggerFactory.getLogger(SamlProcessStrategy.class);
    /**
     * Sent as the X-MOA-VDA header by getRequestHeaders; it starts as NO_AUTH and is protected, so
     * subclasses may replace it before requests are built.
     */
    protected VdaHeader vdaHeader = VdaHeader.NO_AUTH;
    /**
     * Shared by both success checks; it is reset only at the start of isRedirectForSuccess and set
     * true after an artifact or a non-completed POST assertion is forwarded.
     */
    private boolean isCallAfterCompletion = false;
    private final SamlCompletionStrategy completionStrategy;

    protected SamlProcessStrategy(SamlCompletionStrategy completionStrategy) {
        this.completionStrategy = completionStrategy;
    }

    @Override
    public void recordResponse(Headers headers) {
    }

    @Override
    public boolean handleRedirect(Uri urlToFollow, Headers headers, Callback jsCallback, at.prilara.common.Error error) {
        // OkHttp's Headers.get returns only the last Set-Cookie value, so just one cookie string
        // reaches completeCookie.
        String cookie = headers.get("Set-Cookie");
        if (urlToFollow != null && cookie != null && isCallAfterCompletion) {
            // We have a cookie -> we have a success
            log.debug("handleResponse: Success with cookie");
            // Completes against the URL being followed, unlike handleResponse, which uses the URL
            // that answered.
            completionStrategy.completeCookie(urlToFollow.toString(), cookie);
            return true;
        }

        return false;
    }

    @Override
    public boolean handleResponse(HttpUrl url, String contentType, String body, Headers headers, int code, Callback callback, at.prilara.common.Error error) throws Exception {
        String redirectedUrl = headers.get("Location");
        String cookie = headers.get("Set-Cookie");
        // This success path also needs a Location header. When it matches, it returns before any
        // body parsing.
        if (redirectedUrl != null && cookie != null && isCallAfterCompletion) {
            // We have a cookie -> we have a success
            log.debug("handleResponse: Success with cookie");
            completionStrategy.completeCookie(url.toString(), cookie);
            return true;
        } else if (contentType != null && contentType.contains("html")) {
            return handleHtmlResponse(url, body, callback);
        } else if (contentType != null && contentType.contains("json")) {
            return handleJsonResponse(body, callback);
        }
        return false;
    }

    private boolean handleHtmlResponse(HttpUrl url, String body, Callback callback) throws IOException {
        Document bodyDocument = Jsoup.parse(body);
        // Only the first form in the page is examined; later forms are ignored.
        Element form = bodyDocument.getElementsByTag("form").first();
        if (form == null) {
            throw new IOException("No form found in HTML");
        }

        // A null result, from an empty or non-root-relative unparseable action, aborts with
        // IOException instead of posting nowhere.
        HttpUrl postUrl = getAbsoluteUrl(url, form.attr("action"));
        if (postUrl == null) {
            throw new IOException("No valid action target found in form");
        }
        log.debug("handleHtmlResponse: postUrl set to " + postUrl.toString());
        Element loginButton = form.getElementsByAttributeValue("type", "submit").first();
        Element conversation = form.getElementsByAttributeValue("name", "conversation").first();
        Element x509passthrough = form.getElementsByAttributeValue("name", "x509passthrough").first();
        Element samlResponse = form.getElementsByAttributeValue("name", "SAMLResponse").first();
        Element relayStateElement = form.getElementsByAttributeValue("name", "RelayState").first();

        // A SAMLResponse field takes precedence over an x509passthrough form, and the x509 route
        // needs a submit button. Any other form throws.
        if (samlResponse != null) {
            return handlePostAssertion(postUrl.toString(), samlResponse, relayStateElement, callback);
        } else if (x509passthrough != null && loginButton != null) {
            return handleHtmlFormX509(postUrl.toString(), loginButton, conversation, callback);
        } else {
            log.error("handleHtmlResponse: Unknown form found");
            throw new IOException("Unknown form found");
        }
    }

    /**
     * The completion strategy gets the first chance at the assertion. If completePost returns
     * true, nothing is sent and the flag is left unchanged. Otherwise the flag is set, so the
     * cookie-bearing reply to this POST is treated as success.
     */
    private boolean handlePostAssertion(String postUrl, Element samlResponseElement, Element relayStateElement, Callback callback) {
        log.debug("handlePostAssertion");
        String samlResponse = samlResponseElement.val();
        // An absent RelayState field is sent and completed as an empty string rather than null.
        String relayState = "";
        if (relayStateElement != null) {
            relayState = relayStateElement.val();
        }
        if (completionStrategy.completePost(postUrl, samlResponse, relayState)) {
            return true;
        }
        isCallAfterCompletion = true;
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("SAMLResponse", samlResponse);
        reqParams.put("RelayState", relayState);
        // Resumed on a separate thread, so this method returns true before the POST runs.
        new Thread(() -> callback.resume(postUrl, "post", reqParams)).start();
        return true;
    }

    private boolean handleJsonResponse(String body, Callback callback) throws JSONException {
        log.debug("handleJsonResponse");
        // A malformed body throws JSONException, which propagates out of handleResponse. The
        // LoginURL value is passed to a parameterless GET without further checks.
        JSONObject responseJson = new JSONObject(new JSONTokener(body));
        String loginUrl = OrgJsonFix.optString(responseJson,"LoginURL");
        log.debug("handleJsonResponse: found LoginURL: " + loginUrl);
        new Thread(() -> callback.resume(loginUrl, "get", new HashMap<>())).start();
        return true;
    }

    /**
     * Emulates clicking the submit button: the button's name and value, plus the conversation
     * field if present, form the POST body. For example, a button name="go" value="1" and
     * conversation value "c7" give {go=1, conversation=c7}.
     */
    private boolean handleHtmlFormX509(String postUrl, Element buttonElement,
                                       Element conversationElement, Callback callback) {
        log.debug("handleHtmlFormX509");
        Map<String, String> reqParams = new HashMap<>();
        reqParams = addFormElementWithValue(reqParams, buttonElement);
        if (conversationElement != null) {
            reqParams = addFormElementWithValue(reqParams, conversationElement);
        }

        final Map<String, String> finalReqParams = reqParams;
        new Thread(() -> callback.resume(postUrl, "post", finalReqParams)).start();
        return true;
    }

    /**
     * Adds to and returns the same map. A later element with the same name overwrites the earlier
     * value.
     */
    private Map<String, String> addFormElementWithValue(Map<String, String> result, Element element) {
        String name = element.attr("name"), value = element.attr("value");
        result.put(name, value);
        return result;
    }

    @Override
    public boolean isResponseForSuccess(HttpUrl url, String contentType, String body, Headers headers, int code, Callback callback, at.prilara.common.Error error) throws Exception {
        // Success is never recognised from a response body here; only cookies after completion
        // count.
        return false;
    }

    @Override
    public boolean isRedirectForSuccess(Uri urlToFollow) {
        // Cleared on every checked redirect, so a flag from an earlier step does not carry into an
        // unrelated redirect.
        isCallAfterCompletion = false;
        String samlArtifact = urlToFollow.getQueryParameter("SAMLart");
        if (samlArtifact != null) {
            String relayState = urlToFollow.getQueryParameter("RelayState");
            isCallAfterCompletion = true;
            // For ".../ack?SAMLart=abc&RelayState=r1" this passes the full URL, "abc" and "r1".
            // RelayState is null when that parameter is absent. The flag stays true even if
            // completeArtifact returns false.
            return completionStrategy.completeArtifact(urlToFollow.toString(),
                    samlArtifact, relayState);
        }
        return false;
    }

    @Override
    public Collection<Header> getRequestHeaders() {
        return Arrays.asList(
                new Header("SL2ClientType", "nativeApp"),
                new Header("X-MOA-VDA", vdaHeader.asString())
        );
    }

    @Override
    public void recordRequest(Uri url) {

    }

    @Override
    public Map<String, String> getExtraErrorParams() {
        return new HashMap<>();
    }

    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) {
    }

    @Override
    public void buildHttpClient(OkHttpClient.Builder builder, BuilderCallback strategyCallback, at.prilara.common.Error errorCallback) {
        // Hands the builder on unchanged; no client customisation happens at this level.
        strategyCallback.continueWithBuilder(builder);
    }

    private HttpUrl getAbsoluteUrl(HttpUrl url, String maybeRelativeUrl) {
        // Only root-relative paths are resolved against $url, everything else must be absolute
        if (maybeRelativeUrl.startsWith("/")) {
            HttpUrl.Builder builder = url.newBuilder(maybeRelativeUrl);
            return builder != null ? builder.build() : HttpUrl.parse(maybeRelativeUrl);
        } else {
            return HttpUrl.parse(maybeRelativeUrl);
        }
    }
}
