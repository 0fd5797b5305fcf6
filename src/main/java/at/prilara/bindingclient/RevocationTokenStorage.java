/*
 * Storage contract for the revocation token: store it, read it, or read and remove it.
 */
package at.prilara.bindingclient;

public interface RevocationTokenStorage {
    void store(String token);

    String loadAndRemoveToken();

    String loadToken();
}
