/*
 * Completion strategy that takes no completion path: POST and artifact completion decline by
 * returning false, and cookie completion reports an unexpected-error authentication exception to
 * the stored error callback.
 */
package at.prilara.mds;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.general.AuthenticationException;

public class MdsSamlCompletionStrategy implements SamlCompletionStrategy {
    private final at.prilara.common.Error error;
    private final ContextAdapter contextAdapter;

    public MdsSamlCompletionStrategy(at.prilara.common.Error error, ContextAdapter contextAdapter) {
        this.error = error;
        this.contextAdapter = contextAdapter;
    }

    @Override
    public boolean completePost(String url, String saml, String relayState) {
        return false;
    }

    @Override
    public boolean completeArtifact(String url, String samlArtifact, String relayState) {
        return false;
    }

    @Override
    public void completeCookie(String url, String cookie) {
        // Wrapped with the context adapter, like the authentication errors raised in the plugin's
        // executeStartAuth.
        error.error(AuthenticationException.build(new UnexpectedErrorException("completeCookie not expected"), contextAdapter));
    }
}
