/*
 * Redeems a JSON SAML result message against an OkHttpClient, relying on the client's cookie jar
 * to keep the session. cashInAssertion dispatches on "type". "cookie" stores the given cookie for
 * "url" directly in the jar, "post" form-posts SAMLResponse and RelayState to the url, and
 * "artifact" GETs the url. All three resolve the target through getUrlFromMessage and fail on a
 * non-2xx, non-redirect status.
 */
package at.prilara.bindingclient;

import at.prilara.common.OrgJsonFix;
import at.prilara.common.exception.detail.LoginException;
import at.prilara.common.exception.internal.HttpStatusException;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SamlClient {
    private static final Logger log = LoggerFactory.getLogger("Binding.SamlClient");

    void cashInAssertion(OkHttpClient httpClient, JSONObject message) throws LoginException {
        try {
            String type = OrgJsonFix.optString(message, "type");
            // Objects.equals tolerates a null type. A missing or unrecognised type matches no
            // branch and silently does nothing.
            if (Objects.equals(type, "cookie")) {
                cashInCookie(httpClient, message);
            } else if (Objects.equals(type, "post")) {
                cashInPostAssertion(httpClient, message);
            } else if (Objects.equals(type, "artifact")) {
                cashInArtifactAssertion(httpClient, message);
            }
        } catch (Exception e) {
            throw new LoginException(e);
        }
    }

    private void cashInArtifactAssertion(OkHttpClient httpClient, JSONObject message) throws JSONException, IOException {
        HttpUrl url = getUrlFromMessage(message);
        Request request = new Request.Builder().url(url).get().build();

        log.debug("cashInArtifactAssertion: getting " + url);

        try (Response response = httpClient.newCall(request).execute()) {
            // A 3xx counts as acceptable alongside 2xx. For example, 302 passes, while 404 throws
            // HttpStatusException with 404 and the URL.
            if (!response.isSuccessful() && !response.isRedirect()) {
                log.error("cashInArtifactAssertion: error: " + response);
                throw new HttpStatusException(response.code(), url.toString());
            }
        }
    }

    private void cashInCookie(OkHttpClient httpClient, JSONObject message) throws JSONException, IOException {
        HttpUrl url = getUrlFromMessage(message);
        // The cookie string is parsed relative to the message URL, and it is written to the jar
        // without any network request.
        Cookie cookie = Cookie.parse(url, message.getString("cookie"));
        httpClient.cookieJar().saveFromResponse(url, Collections.singletonList(cookie));
    }

    private void cashInPostAssertion(OkHttpClient httpClient, JSONObject message) throws JSONException, IOException {
        HttpUrl url = getUrlFromMessage(message);
        // getString throws JSONException when samlResponse or relayState is missing, so both keys
        // are required for the post type.
        RequestBody postBody = new FormBody.Builder()
                .add("SAMLResponse", message.getString("samlResponse"))
                .add("RelayState", message.getString("relayState"))
                .build();
        Request request = new Request.Builder().url(url).post(postBody)
                .build();

        log.debug("cashInPostAssertion: posting to " + url);

        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() && !response.isRedirect()) {
                ResponseBody body = response.body();
                // The error body is read only to enrich the log before throwing.
                String detail = body != null ? body.string() : response.toString();
                log.error("cashInPostAssertion: error: " + detail);
                throw new HttpStatusException(response.code(), url.toString());
            }
        }
    }

    private HttpUrl getUrlFromMessage(JSONObject message) throws JSONException, IOException {
        String stringUrl = message.getString("url");
        // HttpUrl.parse returns null for malformed or non-http(s) strings, and that null is turned
        // into an IOException here.
        HttpUrl url = HttpUrl.parse(stringUrl);
        if (url == null) {
            log.error("getUrlFromMessage: url not valid: " + stringUrl);
            throw new IOException("URL not valid");

        }
        return url;
    }
}
