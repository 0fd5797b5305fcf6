/*
 * Ends an OpenID flow by returning to the service provider app that started it. An error becomes
 * an OAuth-style error redirect to the request's redirect_uri, opened as a view intent, after
 * which the activity finishes. A success either opens the final URL externally or reports a JSON
 * message to the success callback, depending on the constructor flags. When callingPackageName is
 * set, every intent is limited to that package.
 */
package at.prilara.oegvat.openid;

import android.content.Intent;
import android.net.Uri;

import at.prilara.authclient.Delegate;
import at.prilara.common.ContextAdapter;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.oegvat.OegvatDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenIdBackToSpDelegate implements Delegate {
    private static final Logger log = LoggerFactory.getLogger(OpenIdBackToSpDelegate.class);
    private final OegvatDelegate delegate;
    private final boolean returnSuccessUrl;
    private final boolean openExternal;
    private final String callingPackageName;
    private final ContextAdapter contextAdapter;
    private final at.prilara.common.Error error;
    private final JsonObjectSuccess success;

    public OpenIdBackToSpDelegate(OegvatDelegate delegate, boolean returnSuccessUrl, boolean openExternal, String callingPackageName, ContextAdapter contextAdapter, at.prilara.common.Error error, JsonObjectSuccess success) {
        this.delegate = delegate;
        this.returnSuccessUrl = returnSuccessUrl;
        this.openExternal = openExternal;
        this.callingPackageName = callingPackageName;
        this.contextAdapter = contextAdapter;
        this.error = error;
        this.success = success;
    }

    @Override
    public void error(Throwable e, Map<String, String> params) {
        log.error("error", e);
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null) {
            log.warn("error: got no redirect_uri, aborting");
            error.error(new UnexpectedErrorException("No redirect_uri"));
            return;
        }
        String state = params.get("state");
        // The raw exception is first mapped to the app's AuthenticationException form; its class,
        // cause class and message make up the description.
        Throwable mappedE = AuthenticationException.build(e, contextAdapter);

        // An exception class Foo with no cause and message m gives "Foo (null): m".
        String errorDescription = String.format("%s (%s): %s", mappedE.getClass().getSimpleName(), mappedE.getCause() != null ? mappedE.getCause().getClass().getSimpleName() : "null", mappedE.getMessage());
        // The OAuth error code is always "invalid_request", whatever the exception; the caller's
        // state is echoed back.
        Uri redirectUrl = Uri.parse(redirectUri)
                .buildUpon()
                .appendQueryParameter("error", "invalid_request")
                .appendQueryParameter("error_description", errorDescription)
                .appendQueryParameter("state", state)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, redirectUrl);
        if (callingPackageName != null) {
            intent.setPackage(callingPackageName);
        }
        // The redirect is launched before finishing, so control passes to the service provider
        // app.
        delegate.startActivityNoResult(intent);
        delegate.finishActivity();
    }

    @Override
    public void success(String url) {
        log.debug("success " + url);
        // External mode only launches the URL, on a new thread, and sends nothing to the success
        // callback.
        if (openExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (callingPackageName != null) {
                intent.setPackage(callingPackageName);
            }
            new Thread(() -> delegate.startActivityNoResult(intent)).start();
        } else {
            // Both branches report success: true; returnSuccessUrl adds the final URL to the
            // message.
            if (returnSuccessUrl) {
                try {
                    success.success(new JSONObject().put("success", true).put("url", url));
                } catch (JSONException e) {
                    error.error(e);
                }
            } else {
                try {
                    success.success(new JSONObject().put("success", true));
                } catch (JSONException e) {
                    error.error(e);
                }
            }
        }
    }
}
