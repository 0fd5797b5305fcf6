package at.prilara.bindingclient;

/**
 * Intended order: store(token), then revokeBinding(). Without a stored token, the remote
 * implementation's revokeBinding does nothing.
 */
public interface RevocationService {
    /**
     * Store the token.
     * The next revokeBinding() call will use this token.
     */
    void store(String token);

    /**
     * Use the stored token to revoke the binding of the current appId.
     *
     * @param revokeVda True, if the revocation system shall revoke everything
     *                  (usually revokeVda==false).
     */
    void revokeBinding(boolean revokeVda);

    /**
     * You can (usually) verify that the JWT originates from the correct binding service.
     * If there is no stored token, this method MUST return null.
     *
     * @return The service URL that issued the revocation token, or null if there is none.
     */
    String getBindingServiceUrl();
}
