/*
 * Declares three completion hooks taking a URL with a cookie, an artifact, or a SAML response plus
 * relay state.
 */
package at.prilara.authclient;

public interface SamlCompletionStrategy {
    void completeCookie(String url, String cookie);
    boolean completeArtifact(String url, String artifact, String relayState);
    boolean completePost(String url, String samlResponseMessage, String relayState);
}
