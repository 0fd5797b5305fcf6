/*
 * Runs a multi-step login over OkHttp with automatic redirects turned off, so every hop passes
 * through handleResponse and handleRedirect, where a ProcessStrategy may take over, declare
 * success or let the client keep going. Control starts in startAuth, which lets the strategy
 * finish the client builder and then performs the first GET. Each response is either a redirect
 * followed by hand, a page handed to the strategy, or the end of the run through a Delegate call.
 * The strategy resumes the flow through the Callback from strategyCallback, which re-enters
 * resumeAuth with the same client, and every request of one instance shares the cookie jar and the
 * redirect counter.
 */
package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.Error;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.internal.HttpStatusException;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AuthClient {
    private static final Logger log = LoggerFactory.getLogger(AuthClient.class);
    private static final int MAX_NUMBER_CONSECUTIVE_REDIRECTS = 10;

    private final Delegate delegate;
    private final ProcessStrategy processStrategy;
    private final SimpleCookieJar cookieJar;
    private final HttpClientBuilder httpClientBuilder;
    // Counts redirects since the last non-redirect response that passed the status check; a run
    // that throws does not reset it, so the count carries into later runs of the same instance.
    private int consecutiveRedirectCounter = 0;

    public AuthClient(Delegate delegate, ProcessStrategy processStrategy, HttpClientBuilder httpClientBuilder) {
        this.delegate = delegate;
        this.processStrategy = processStrategy;
        this.httpClientBuilder = httpClientBuilder;
        // The jar is created here and seeded by the strategy before any client exists, and every
        // request of this instance reads and stores cookies through it.
        this.cookieJar = new SimpleCookieJar();
        processStrategy.fillCookieJar(cookieJar);
    }

    public void startAuth(String url) {
        log.debug("startAuth: Start " + url);
        final OkHttpClient.Builder httpClient = createHttpClientBuilder();
        final Request request = new Request.Builder().url(url).build();
        // The first request runs only once the strategy hands back the builder; any failure while
        // building the client or running the flow goes to error instead of propagating.
        final ProcessStrategy.BuilderCallback callback = builder -> {
            try {
                OkHttpClient realHttpClient = builder.build();
                performRequest(
                        realHttpClient, request, Uri.parse(url), false);
            } catch (Throwable throwable) {
                error(throwable);
            }
        };

        // The strategy may call back at once or later, or report through this::error without
        // calling back at all.
        processStrategy.buildHttpClient(httpClient, callback, this::error);
    }

    public void error(Throwable throwable) {
        log.error("error: {}", throwable.getClass());
        Map<String, String> extraErrorParams = processStrategy.getExtraErrorParams();

        // Status failures are remapped before the delegate sees them, together with whatever extra
        // parameters the strategy has gathered.
        Throwable toThrow = mapCertificateException(throwable);
        delegate.error(toThrow, extraErrorParams);
    }

    private Throwable mapCertificateException(Throwable throwable) {

        // A 403 or any 5xx status becomes a CertificateException wrapping the original; for
        // example 502 is wrapped, while 404 is passed on unchanged. handleResponse itself never
        // throws for 503, which it lets through.
        if (throwable instanceof HttpStatusException) {
            int code = ((HttpStatusException) throwable).getCode();
            if (code == HttpURLConnection.HTTP_FORBIDDEN || (code >= 500 && code <= 599)) {
                return new CertificateException(throwable);
            }
        }

        return throwable;
    }

    private void resumeAuth(final OkHttpClient httpClient, String url, String method, final Map<String, String> params, final ArrayList<Header> httpHeaders, boolean ignoringErrors) {
        log.debug("resumeAuth: Start " + url + ", params " + params);

        try {
            final Request request = buildRequest(url, method, params, httpHeaders);
            performRequest(httpClient, request, Uri.parse(url), ignoringErrors);
        } catch (Throwable e) {
            // When ignoring errors a failed step is only logged, so the flow stops quietly with no
            // Delegate call.
            if(ignoringErrors) {
                log.debug("resumeAuth: Ignoring Error", e);
            } else {
                log.error("resumeAuth: Error", e);
                error(e);
            }
        }
    }

    private Request buildRequest(String url, String method, Map<String, String> reqParams, ArrayList<Header> httpHeaders) throws IOException {
        Request request;
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("Invalid url");
        }
        // Method names match case-sensitively: only lower-case get and post are accepted, so GET
        // or a null method throws an IOException.
        if (Objects.equals("get", method)) {
            request = buildGetRequest(reqParams, httpUrl, httpHeaders);
        } else if (Objects.equals("post", method)) {
            request = buildPostRequest(reqParams, httpUrl, httpHeaders);
        } else {
            log.error("buildRequest: Method not supported: " + method);
            throw new IOException("Unsupported method " + method);
        }
        return request;
    }

    private Request buildPostRequest(Map<String, String> reqParams, HttpUrl httpUrl, ArrayList<Header> httpHeaders) {
        log.debug("buildPostRequest: For " + httpUrl.toString());
        FormBody.Builder builder = new FormBody.Builder();
        // Parameters become a form-encoded body; an empty map gives an empty body.
        for (Map.Entry<String, String> reqParam : reqParams.entrySet()) {
            builder.add(reqParam.getKey(), reqParam.getValue());
        }
        final RequestBody postBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder().url(httpUrl);
        // addHeader keeps duplicates, but a same-named header from the strategy's
        // getRequestHeaders still replaces these in the interceptor.
        for (Header httpHeader : httpHeaders) {
            requestBuilder.addHeader(httpHeader.name, httpHeader.value);
        }
        return requestBuilder.post(postBody).build();
    }

    private Request buildGetRequest(Map<String, String> reqParams, HttpUrl httpUrl, ArrayList<Header> httpHeaders) {
        log.debug("buildGetRequest: For " + httpUrl.toString());
        final HttpUrl.Builder builder = httpUrl.newBuilder();
        // Parameters are appended to any query the URL already has, so a repeated name appears
        // twice rather than being replaced.
        for (Map.Entry<String, String> reqParam : reqParams.entrySet()) {
            builder.addQueryParameter(reqParam.getKey(), reqParam.getValue());
        }
        final String completeUrl = builder.build().toString();
        Request.Builder requestBuilder = new Request.Builder().url(completeUrl);
        for (Header httpHeader : httpHeaders) {
            requestBuilder.addHeader(httpHeader.name, httpHeader.value);
        }
        return requestBuilder.build();
    }

    private void performRequest(OkHttpClient httpClient, Request request, Uri url, boolean ignoringErrors) throws Exception {
        log.debug("performRequest: " + request);
        // The strategy sees each URL before it is fetched, which is how OpenIdProcessStrategy
        // captures redirect_uri and state from the first request.
        processStrategy.recordRequest(url);

        // The response stays open until handleResponse returns, including any redirect chain it
        // follows recursively, and is closed even if handling throws.
        try (Response response = httpClient.newCall(request).execute()) {
            handleResponse(request.url(), response, url, httpClient, ignoringErrors);
        }
    }

    private void handleResponse(HttpUrl httpUrl, Response response, Uri url, OkHttpClient httpClient, boolean ignoringErrors) throws Exception {
        log.debug("handleResponse: " + url.toString());
        processStrategy.recordResponse(response.headers());

        String redirectedUrl = response.header("Location");
        String contentType = response.header("Content-Type");
        final Headers headers = response.headers();

        // First, check if we have a redirect
        if (response.isRedirect() && redirectedUrl != null) {
            // Post-increment: redirects one to ten are followed, and the eleventh in a row throws
            // because the counter already holds 10. A 3xx without Location is not taken as a
            // redirect and fails the status check below.
            if (consecutiveRedirectCounter++ >= MAX_NUMBER_CONSECUTIVE_REDIRECTS) {
                log.debug("handleResponse: Too many consecutive redirects");
                throw new IOException("Too many consecutive redirects");

            } else {
                handleRedirect(url, headers, httpClient, redirectedUrl, ignoringErrors);
                return;
            }
        }

        // 503 is not treated as an error here
        if (!response.isSuccessful() && response.code() != HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new HttpStatusException(response.code(), url.toString());
        }

        // We don't expect to get redirections anymore, so reset the counter.
        consecutiveRedirectCounter = 0;

        final ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("No valid response, empty body: " + response.code());
        }
        // The body is read fully once so both strategy hooks share the same string; if
        // handleResponse returns true the success checks are skipped.
        final String bodyString = body.string();
        final Boolean handled = processStrategy.handleResponse(
                httpUrl, contentType, bodyString, headers, response.code(), strategyCallback(httpClient), this::error);

        if (handled) {
            return;
        }

        // Reached only when the strategy did not take over; if this is false too, the page is
        // unexpected and an IOException ends the run.
        final Boolean successExpected = processStrategy.isResponseForSuccess(
                httpUrl, contentType, bodyString, headers, response.code(), strategyCallback(httpClient), this::error);

        if (successExpected) {
            // OkHttp's Headers.get returns only the last Set-Cookie value, so with several cookies
            // just one is passed on.
            final String cookie = headers.get("Set-Cookie");
            if (cookie != null && cookie.length() > 0) {
                delegate.successWithCookie(httpUrl.toString(), cookie);
            } else {
                delegate.success(httpUrl.toString());
            }

            return;
        }

        log.error("handleResponse: Don't know what to do");
        throw new IOException("No valid response");
    }

    // Each call builds a fresh callback bound to the current client, so resumed requests reuse its
    // cookie jar and header interceptor.
    private ProcessStrategy.Callback strategyCallback(final OkHttpClient httpClient) {
        return new ProcessStrategy.Callback() {
            @Override
            public void setCookie(HttpUrl url, Cookie cookie) {
                // The URL argument is ignored; the cookie goes into the shared jar as it is.
                cookieJar.addCookie(cookie);
            }

            @Override
            public void resume(String url, String method, Map<String, String> params) {
                // These resumes send no headers beyond those the interceptor adds.
                resumeAuth(httpClient, url, method, params, new ArrayList<>(), false);
            }

            @Override
            public void resumeIgnoringErrors(String url, String method, Map<String, String> params) {
                resumeAuth(httpClient, url, method, params, new ArrayList<>(), true);
            }

            @Override
            public void resume(String url, String method, Map<String, String> params, ArrayList<Header> httpHeaders) {
                resumeAuth(httpClient, url, method, params, httpHeaders, false);
            }
        };
    }

    private void handleRedirect(Uri url, Headers headers, OkHttpClient httpClient, String redirectedUrl, boolean ignoringErrors) throws Exception {
        // Targets are resolved before the strategy sees them, so a slash-relative Location reaches
        // it as an absolute URL.
        Uri urlToFollow = getAbsoluteUrl(url, redirectedUrl);
        log.debug("handleRedirect to " + urlToFollow);
        if (urlToFollow == null) {
            throw new NullPointerException("RedirectedUrl");
        }

        // In ignoring mode the strategy's error reports are dropped, matching resumeAuth, which
        // then also swallows thrown errors.
        Error error = this::error;
        if(ignoringErrors) {
            error = throwable -> {};
        }

        // Order matters: the strategy may take over first, then decide success, and only if
        // neither applies is the target fetched.
        final boolean handled = processStrategy.handleRedirect(urlToFollow, headers, strategyCallback(httpClient), error);
        if (handled) {
            return;
        }

        boolean successExpected = processStrategy.isRedirectForSuccess(urlToFollow);

        if (successExpected) {
            final String cookie = headers.get("Set-Cookie");
            if (cookie != null && cookie.length() > 0) {
                delegate.successWithCookie(urlToFollow.toString(), cookie);
            } else {
                delegate.success(urlToFollow.toString());
            }

            return;
        }

        // Every followed redirect becomes a bodiless GET, whatever the 3xx code, with no headers
        // beyond the interceptor's.
        final Request request = new Request.Builder().url(urlToFollow.toString()).build();
        performRequest(httpClient, request, urlToFollow, ignoringErrors);
    }

    private OkHttpClient.Builder createHttpClientBuilder() {

        // followRedirects(false) routes every 3xx to handleResponse; if OkHttp followed them
        // itself, the strategy would never see the intermediate URLs.
        return httpClientBuilder.getBuilder()
                .followRedirects(false)
                .cookieJar(cookieJar)
                // add header interceptor
                .addInterceptor(chain -> {
                    Request oldRequest = chain.request();
                    Request.Builder newRequest = oldRequest.newBuilder();

                    // Headers are asked from the strategy on every request, so later changes apply
                    // to later requests; header() replaces a same-named header, and entries with a
                    // null name or value are skipped.
                    for (Header header : processStrategy.getRequestHeaders()) {
                        if (header.name != null && header.value != null)
                            newRequest.header(header.name, header.value);
                    }

                    return chain.proceed(newRequest.build());
                });
    }

    // Resolves a path-relative redirect target against the current URL
    private Uri getAbsoluteUrl(Uri url, String maybeRelativeUrl) {
        // Only targets starting with a slash are resolved, and only when the current URL is
        // http(s): a current URL on host h with Location /cb?code=1 gives the same scheme and host
        // with path /cb and that query. Other targets, such as a bare relative path, are returned
        // as they are.
        if (maybeRelativeUrl.startsWith("/") && url.toString().startsWith("http")) {
            HttpUrl parsedUrl = HttpUrl.parse(url.toString());
            if (parsedUrl == null) {
                return Uri.parse(maybeRelativeUrl);
            }
            HttpUrl.Builder builder = parsedUrl.newBuilder(maybeRelativeUrl);
            if (builder == null) {
                return Uri.parse(maybeRelativeUrl);
            } else {
                return Uri.parse(builder.build().toString());
            }
        }
        return Uri.parse(maybeRelativeUrl);
    }

}
