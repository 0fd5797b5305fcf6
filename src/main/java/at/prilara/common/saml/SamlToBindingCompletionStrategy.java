/*
 * Turns each SAML completion (a POST response, an artifact or a cookie) into a JSON object tagged
 * with "type" and "url", and passes it to the binding client's callback on a new thread. The
 * methods return before the callback runs, so true only means the object was built and the thread
 * was started. If building the JSON fails, the failure is logged, wrapped in InternalException and
 * sent to the Error sink, and the two boolean methods return false.
 */
package at.prilara.common.saml;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.bindingclient.Delegate;
import at.prilara.common.exception.internal.InternalException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlToBindingCompletionStrategy implements SamlCompletionStrategy {
    private static final Logger log = LoggerFactory.getLogger(SamlToBindingCompletionStrategy.class);

    private final at.prilara.common.Error error;

    private final Delegate.Callback callback;

    public SamlToBindingCompletionStrategy(at.prilara.common.Error error, Delegate.Callback callback) {
        this.error = error;
        this.callback = callback;
    }

    @Override
    public boolean completePost(String url, String samlResponse, String relayState) {
        log.debug("completePost: " + url);
        try {
            final JSONObject o = new JSONObject()
                    .put("type", "post")
                    .put("url", url)
                    .put("samlResponse", samlResponse)
                    .put("relayState", relayState);
            // Sends, for example, {"type":"post","url":...,"samlResponse":...,"relayState":...};
            // the artifact variant below uses "samlArtifact" in place of "samlResponse".
            new Thread(() -> callback.resumeBindingWithSamlAssertion(o)).start();
        } catch (JSONException e) {
            log.error("completePost", e);
            error.error(new InternalException(e));
            return false;
        }

        return true;
    }

    @Override
    public boolean completeArtifact(String url, String samlArtifact, String relayState) {
        log.debug("completeArtifact: " + url);
        try {
            final JSONObject o = new JSONObject()
                    .put("type", "artifact")
                    .put("url", url)
                    .put("samlArtifact", samlArtifact)
                    .put("relayState", relayState);
            new Thread(() -> callback.resumeBindingWithSamlAssertion(o)).start();
        } catch (JSONException e) {
            log.error("completeArtifact", e);
            error.error(new InternalException(e));
            return false;
        }

        return true;
    }

    /**
     * There is no return value here, so a JSON failure is reported only through the Error sink.
     */
    @Override
    public void completeCookie(String url, String cookieValue) {
        log.debug("completeCookie: " + url);
        try {
            final JSONObject o = new JSONObject()
                    .put("type", "cookie")
                    .put("url", url)
                    .put("cookie", cookieValue);
            new Thread(() -> callback.resumeBindingWithSamlAssertion(o)).start();
        } catch (JSONException e) {
            log.error("completeCookie", e);
            error.error(new InternalException(e));
        }
    }
}
