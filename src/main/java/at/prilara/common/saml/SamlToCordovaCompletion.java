/*
 * Ends a SAML flow by sending {"success": true}, with the final URL if returnSuccessUrl is set, to
 * a JsonObjectSuccess callback on a new thread. POST completions are never handled here. Artifact
 * completions are handled only when openExternal is set. After success is reported, the URL with
 * the extra query parameters is opened through an ACTION_VIEW intent, unless returnSuccessUrl is
 * set, in which case the URL is only returned. Cookie completions store the cookie through the
 * Delegate and then report success.
 */
package at.prilara.common.saml;

import android.content.Intent;
import android.net.Uri;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.common.Delegate;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.exception.internal.InternalException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlToCordovaCompletion implements SamlCompletionStrategy {
    private static final Logger log = LoggerFactory.getLogger(SamlToCordovaCompletion.class);

    private final Delegate delegate;

    private final JsonObjectSuccess success;

    private final at.prilara.common.Error error;

    private final boolean openExternal;

    private final boolean returnSuccessUrl;

    private final Map<String, String> extraQueryParams;

    public SamlToCordovaCompletion(Delegate delegate,
                                   boolean openExternal,
                                   boolean returnSuccessUrl,
                                   Map<String, String> extraQueryParams,
                                   JsonObjectSuccess success,
                                   at.prilara.common.Error error) {
        this.delegate = delegate;
        this.openExternal = openExternal;
        this.returnSuccessUrl = returnSuccessUrl;
        this.extraQueryParams = extraQueryParams;
        this.error = error;
        this.success = success;
    }

    @Override
    public boolean completePost(String url, String samlResponse, String relayState) {
        // Always declines POST completions.
        return false;
    }

    @Override
    public boolean completeArtifact(String url, String samlArtifact, String relayState) {
        // With openExternal false, artifact completion is declined and nothing is reported.
        if (!openExternal) {
            return false;
        }

        log.debug("completeArtifact: " + url);

        try {
            final JSONObject o = new JSONObject().put("success", true);
            if (returnSuccessUrl) {
                o.put("url", url);
            }
            new Thread(() -> success.success(o)).start();

            // With returnSuccessUrl set, the caller gets the URL and no browser is opened.
            if (returnSuccessUrl) {
                return true;
            }
        } catch (JSONException e) {
            log.error("completeArtifact", e);
            error.error(new InternalException(e));
        }

        final Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : extraQueryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        final Uri uriToOpen = builder.build();
        log.debug("completeArtifact: Opening in system browser: " + uriToOpen);

        final Intent intent = new Intent(Intent.ACTION_VIEW, uriToOpen);
        // The intent is started through the delegate on a new thread, so this returns without
        // waiting for it.
        new Thread(() -> delegate.startActivityNoResult(intent)).start();

        return true;
    }

    @Override
    public void completeCookie(String url, String cookieValue) {
        log.debug(String.format("completeCookie: %s", url));
        // The cookie is stored synchronously before the success thread starts.
        delegate.setCookie(url, cookieValue);
        try {
            final JSONObject o = new JSONObject().put("success", true);
            if (returnSuccessUrl) {
                o.put("url", url);
            }
            new Thread(() -> success.success(o)).start();
        } catch (JSONException e) {
            log.error("completeCookie", e);
            error.error(new InternalException(e));
        }
    }
}
