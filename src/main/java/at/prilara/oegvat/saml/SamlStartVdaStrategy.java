/*
 * Intercepts HTTP responses and redirects in a SAML login and hands those meant for a VDA client
 * to one; everything else goes to the inherited SAML handling. A JSON body with both "v" and
 * "reqID" starts the client, and a redirect carrying an "slcommand" query parameter resumes it
 * with that command. Each time, a fresh VdaClient is built whose delegate forwards results to the
 * given callback, and the client runs on a new thread, so the handler returns at once.
 */
package at.prilara.oegvat.saml;

import android.net.Uri;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.SamlProcessStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClient;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.vda.VdaToSamlDelegate;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

public class SamlStartVdaStrategy extends SamlProcessStrategy {

    private static final Logger log = LoggerFactory.getLogger(SamlStartVdaStrategy.class);
    private final SignatureButtonLabelHolder signatureButtonLabel;
    private final ContextAdapter contextAdapter;
    private final VdaHelpTextHolder vdaHelpText;
    private final VdaClientIpcCallback vdaClientIpcCallback;
    private final Error error;

    public SamlStartVdaStrategy(VdaHeader vdaHeader,
                                VdaHelpTextHolder vdaHelpText,
                                SignatureButtonLabelHolder signatureButtonLabel,
                                VdaClientIpcCallback vdaClientIpcCallback,
                                Error error,
                                ContextAdapter contextAdapter, SamlCompletionStrategy completionStrategy) {
        super(completionStrategy);
        this.error = error;
        this.signatureButtonLabel = signatureButtonLabel;
        this.vdaHelpText = vdaHelpText;
        this.contextAdapter = contextAdapter;
        this.vdaHeader = vdaHeader;
        this.vdaClientIpcCallback = vdaClientIpcCallback;
    }


    /**
     * Returns true when the VDA client took over the response, so the caller must not process it
     * further. The leading-brace check filters cheaply before parsing. A body such as "[1]",
     * malformed JSON, or an object without both keys falls through to the superclass. The content
     * type is only checked for null, not for its value.
     */
    @Override
    public boolean handleResponse(HttpUrl requestUrl, String contentType, String body, Headers headers, int responseCode, Callback callback, Error error) throws Exception {
        log.debug(format("handleResponse: %s", contentType));
        if (contentType != null && body != null && body.trim().startsWith("{")) {
            try {
                // a JSON body with version and request id is a VDA start request
                JSONObject json = new JSONObject(body);
                if (json.has("v") && json.has("reqID")) {
                    log.debug("handleResponse: Starting VDA client");
                    startVdaClient(json, callback);
                    return true;
                } else {
                    return super.handleResponse(requestUrl, contentType, body, headers, responseCode, callback, error);
                }
            } catch (JSONException e) {
                // not a valid json
                return super.handleResponse(requestUrl, contentType, body, headers, responseCode, callback, error);
            }
        } else {
            return super.handleResponse(requestUrl, contentType, body, headers, responseCode, callback, error);
        }
    }

    /**
     * Returns immediately. The client's outcome reaches the flow only through the delegate's
     * callback and error handler, never through this method.
     */
    private void startVdaClient(JSONObject json, Callback callback) {
        VdaClient client = createVdaClient(callback);
        new Thread(() -> client.start(json)).start();
    }

    /**
     * For a redirect such as "...?slcommand=X", "X" is passed to resume on a new client, and true
     * is returned before the resume has run. Without the parameter, the superclass decides.
     */
    @Override
    public boolean handleRedirect(Uri urlToFollow, Headers headers, Callback callback, Error error) {
        String command = urlToFollow.getQueryParameter("slcommand");
        if (command == null) {
            log.debug("handleRedirect: retuning false");
            return super.handleRedirect(urlToFollow, headers, callback, error);
        }

        log.debug("callVdaClient: " + command);
        VdaClient client = createVdaClient(callback);
        new Thread(() -> client.resume(command)).start();
        return true;
    }

    /**
     * A new client and delegate are built on every call, and no client is kept between start and
     * resume. The delegate gets the error handler given to the constructor, not the error argument
     * passed to handleResponse or handleRedirect.
     */
    private VdaClient createVdaClient(Callback callback) {
        VdaToSamlDelegate delegate = new VdaToSamlDelegate(error, callback);
        return new VdaClient(delegate, contextAdapter, vdaClientIpcCallback, signatureButtonLabel, vdaHelpText);
    }

}
