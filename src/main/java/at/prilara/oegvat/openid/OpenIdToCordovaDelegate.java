/*
 * Reports OpenID results back to the calling JavaScript layer instead of redirecting to another
 * app. Errors are mapped through AuthenticationException and passed to the error callback. A plain
 * success either opens the URL externally or sends a JSON message. A success with a cookie first
 * stores the cookie through OegvatDelegate and then sends the message. The returnSuccessUrl and
 * openExternal flags set in the constructor choose these paths.
 */
package at.prilara.oegvat.openid;

import android.content.Intent;
import android.net.Uri;

import at.prilara.authclient.Delegate;
import at.prilara.common.ContextAdapter;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.oegvat.OegvatDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenIdToCordovaDelegate implements Delegate {
    private static final Logger log = LoggerFactory.getLogger(OpenIdToCordovaDelegate.class);
    private final OegvatDelegate delegate;
    private final boolean returnSuccessUrl;
    private final boolean openExternal;
    private final ContextAdapter contextAdapter;
    private final at.prilara.common.Error error;
    private final JsonObjectSuccess success;

    public OpenIdToCordovaDelegate(OegvatDelegate delegate, boolean returnSuccessUrl, boolean openExternal, ContextAdapter contextAdapter, at.prilara.common.Error error, JsonObjectSuccess success) {
        this.delegate = delegate;
        this.returnSuccessUrl = returnSuccessUrl;
        this.openExternal = openExternal;
        this.contextAdapter = contextAdapter;
        this.error = error;
        this.success = success;
    }

    @Override
    public void error(Throwable throwable, Map<String, String> params) {
        Throwable e = AuthenticationException.build(throwable, contextAdapter);
        log.error("error", e);
        error.error(e);
    }

    @Override
    public void success(String url) {
        log.debug("success: " + url);
        if (openExternal) {
            // No package is set on this intent, so any app that can view the URL may handle it;
            // the launch runs on a new thread.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            new Thread(() -> delegate.startActivityNoResult(intent)).start();
        } else {
            // A non-external success always reports; the url is included only with returnSuccessUrl.
            try {
                JSONObject message = new JSONObject().put("success", true);
                if (returnSuccessUrl) {
                    message.put("url", url);
                }
                success.success(message);
            } catch (JSONException e) {
                error.error(e);
            }
        }
    }

    @Override
    public void successWithCookie(String url, String cookie) {
        log.debug(String.format("successWithCookie: %s", url));
        delegate.setCookie(url, cookie);
        try {
            JSONObject message = new JSONObject().put("success", true);
            if (returnSuccessUrl) {
                message.put("url", url);
            }
            new Thread(() -> success.success(message)).start();
        } catch (JSONException e) {
            log.error("successWithCookie", e);
            // A JSON failure here is wrapped in InternalException, whereas success passes the raw
            // JSONException on.
            error.error(new InternalException(e));
        }
    }
}
