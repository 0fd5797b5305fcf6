/*
 * Hooks through which AuthClient lets a login-specific strategy shape the HTTP client, observe
 * each request and response, take over responses and redirects, and decide when the flow has
 * succeeded.
 */
package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.Error;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public interface ProcessStrategy {
    /**
     * Returning true means the strategy took the response over; AuthClient then stops processing
     * it.
     */
    boolean handleResponse(
            HttpUrl url,
            String contentType,
            String bodyString,
            Headers headers,
            int code,
            Callback strategyCallback,
            Error errorCallback) throws Exception;

    void fillCookieJar(SimpleCookieJar cookieJar);

    /**
     * The first request starts only when the strategy calls continueWithBuilder; it may report
     * failure through errorCallback instead.
     */
    void buildHttpClient(OkHttpClient.Builder builder,
                         BuilderCallback strategyCallback,
                         Error errorCallback);

    void recordResponse(Headers headers);

    boolean handleRedirect(
            Uri urlToFollow,
            Headers headers,
            Callback strategyCallback,
            Error errorCallback);

    boolean isResponseForSuccess(
            HttpUrl url,
            String contentType,
            String body,
            Headers headers,
            int code,
            Callback strategyCallback,
            Error errorCallback) throws Exception;

    boolean isRedirectForSuccess(Uri urlToFollow) throws IOException;

    void recordRequest(Uri url);

    Map<String, String> getExtraErrorParams();

    /**
     * AuthClient's interceptor reads these on every request, and they replace same-named headers
     * already set.
     */
    Collection<Header> getRequestHeaders();

    interface BuilderCallback {
        void continueWithBuilder(OkHttpClient.Builder builder);
    }
    interface Callback {
        void resume(String url, String method, Map<String, String> params);

        /**
         * Failures of the resumed request are only logged, not reported to the delegate.
         */
        void resumeIgnoringErrors(String url, String method, Map<String, String> params);

        void resume(String url, String method, Map<String, String> params, ArrayList<Header> httpHeaders);

        void setCookie(HttpUrl url, Cookie cookie);
    }
}
