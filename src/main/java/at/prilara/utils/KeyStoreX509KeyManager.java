/*
 * Serves TLS client authentication from the Android Keystore with one fixed private key alias and
 * a separate certificate alias. The constructor loads the keystore and throws CryptoException when
 * either alias is missing, so the lookup methods afterwards assume both exist. Client alias
 * selection ignores key type and accepted issuers and always answers the key alias, while the
 * server side offers no aliases at all. Certificate and key lookups log keystore failures and
 * return null instead of throwing.
 */
package at.prilara.utils;

import at.prilara.common.exception.internal.CryptoException;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard javax KeyManager to load private key and certificates from the Android Keystore
 */
public class KeyStoreX509KeyManager implements X509KeyManager {
    private static final Logger log = LoggerFactory.getLogger(KeyStoreX509KeyManager.class);

    /**
     * Alias of the private key handed to the TLS handshake.
     */
    private final String keyAlias;
    /**
     * Alias whose certificate is presented to the server; it may differ from keyAlias.
     */
    private final String certAlias;
    private final KeyStore keyStore;

    public KeyStoreX509KeyManager(String keyAlias, String certAlias) throws CryptoException {
        try {
            this.keyAlias = keyAlias;
            this.certAlias = certAlias;
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before any other call, otherwise those calls throw
            // KeyStoreException; the Android Keystore takes no stream or password.
            this.keyStore.load(null, null);
            if (!keyStore.containsAlias(keyAlias)) {
                throw new CryptoException("Alias does not exist: " + keyAlias);
            }
            if (!keyStore.containsAlias(certAlias)) {
                throw new CryptoException("Alias does not exist: " + certAlias);
            }
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            log.error("error: ", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public String[] getClientAliases(String s, Principal[] principals) {
        log.debug("getClientAliases returns " + keyAlias);
        // The requested key type and issuer list are ignored, so the same alias is offered for
        // every server request.
        return new String[]{keyAlias};
    }

    @Override
    public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket) {
        log.debug("chooseClientAlias, returns " + keyAlias);
        return keyAlias;
    }

    @Override
    public String[] getServerAliases(String s, Principal[] principals) {
        // No server aliases are offered, so this manager serves the client side only.
        return new String[0];
    }

    @Override
    public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String s) {
        log.debug("getCertificateChain: " + certAlias);
        try {
            // Only the single certificate stored under certAlias is sent, not a chain, and the
            // alias argument is ignored; an alias with no certificate yields a one-element array
            // holding null.
            return getSingleCert();
        } catch (KeyStoreException e) {
            log.error("getCertificateChain", e);
            return null;
        }
    }

    private X509Certificate[] getSingleCert() throws KeyStoreException {
        return new X509Certificate[]{(X509Certificate) this.keyStore.getCertificate(this.certAlias)};
    }

    /**
     * Copies the stored chain into an X509Certificate array in the keystore's order, casting each
     * entry; the alias needs a stored chain, as a null result fails at chain.length.
     */
    private X509Certificate[] getCertChain() throws KeyStoreException {
        final Certificate[] chain = this.keyStore.getCertificateChain(this.certAlias);
        final X509Certificate[] result = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            final Certificate cert = chain[i];
            result[i] = (X509Certificate) cert;
        }
        return result;
    }

    @Override
    public PrivateKey getPrivateKey(String s) {
        log.debug("getPrivateKey: " + keyAlias);
        try {
            // The alias argument is ignored and no password is passed, since Android Keystore keys
            // carry none.
            return (PrivateKey) this.keyStore.getKey(this.keyAlias, null);
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
            log.error("getPrivateKey", e);
            return null;
        }
    }
}
