package at.prilara.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.prilara.common.AuthSelection;
import at.prilara.common.exception.detail.UnsupportedAuthenticationSelectionException;
import at.prilara.common.exception.internal.CryptoException;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jwt.JWTClaimsSet;

import java.security.KeyPair;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Wraps pure KeyStore access for E-ID specific functionality. It is used to create KeyPairs with specific properties
 * as well as signing with those keys.
 */
public interface KeyStoreService {

    /**
     * Sign a JWS with the pre-defined key to be used for signing / encrypting.
     * @param purpose Further specification the JWS will be used for
     * @param subject subject of the JWS
     * @param jws the payload to be signed
     * @param callback the JWS object to be returned to the user
     * @param error error callback
     */
    void signJwsForEidAuth(
            String purpose,
            String subject,
            Payload jws,
            @NonNull SignJwsCallback callback,
            @NonNull CallbackError error);

    /**
     * Sign a JWS with the pre-defined key to be used for binding
     * @param keyAlias alias of the selected key to be used for signing
     * @param claimsSet the claims to be signed
     * @param callback the JWS object to be returned to the user
     * @param error error callback
     */
    void signJwsForSamlAuth(
            String keyAlias,
            JWTClaimsSet claimsSet,
            @NonNull SignJwsCallback callback,
            @NonNull CallbackError error);


    /**
     * Loads and returns certificate / certificate chain from storage for the pre-defined binding key (the key for signing / encrypting, usually the key that was defined by the card).
     *
     * @return a list of certificate(s), if any
     */
    @Nullable
    List<byte[]> loadAttestationChain();


    /**
     * Deletes the stored certificate / certificate chain associated with the pre-defined binding key (key for signing / encrypting, the key defined by the card).
     *
     * @throws CryptoException only in case anything goes wrong with the keystore
     */
    void destroyBinding() throws CryptoException;

    /**
     * Stores an certificate chain/certificate.
     * It can be loaded and deleted later.
     * The contained public key is the key used for signing / encrypting (that was defined by the card).
     *
     * @param holderOrArray to store
     * @throws CryptoException only in case anything goes wrong with the keystore
     */
    void storeBinding(@NonNull X509CertificateHolder holderOrArray) throws CryptoException;

    /**
     * Loads a certificate or certificate chain from storage if available.
     * Call {@link #storeBinding(X509CertificateHolder)} first.
     * See {@link #storeBinding(X509CertificateHolder)} and {@link #destroyBinding()} for other stuff available.
     *
     * @return X509CertificateHolder if available; null if not available
     * @throws CryptoException only in case anything goes wrong with the keystore
     */
    @Nullable
    X509CertificateHolder loadCertificate() throws CryptoException;

    /**
     * Check if the key is suitable for JWT authentication.
     *
     * @return true if the key is suitable
     * @throws CryptoException in case anything goes wrong with the keystore
     */
    boolean isKeySuitableForJwtAuth() throws CryptoException;

    /**
     * Generates a KeyPair.
     * The generated key and its certificate chain can be accessed via {@link #loadAttestationChain()}.
     *
     * @param keySize          size of the key
     * @param keyAlias         alias the KeyPair will be stored with
     * @param setAuthRequired  whether user authentication is required to use the key
     * @param authSelection    how to generate the key and what authorization is needed to use the key
     * @param challenge        challenge for the key attestation
     * @return generated KeyPair
     * @throws CryptoException                             in case anything goes wrong
     * @throws UnsupportedAuthenticationSelectionException if auth selection is not supported by underlying implementation.
     */
    KeyPair generateKeyPair(
            int keySize,
            String keyAlias,
            boolean setAuthRequired,
            int authSelection,
            byte[] challenge
    ) throws CryptoException, UnsupportedAuthenticationSelectionException;


    /**
     * A variant of generateKeyPair that also takes an AuthSelection next to the int authSelection.
     * Its return value and declared exceptions are the same as the overload above.
     */
    KeyPair generateKeyPair(
            int keySize,
            String keyAlias,
            boolean setAuthRequired,
            int authSelection,
            byte[] challenge,
            AuthSelection authSelection2
    ) throws CryptoException, UnsupportedAuthenticationSelectionException;

    /**
     * Create a new CSR from a given key pair
     *
     * @param keyPair          KeyPair to generate the CSR with
     * @param algorithm        The algorithm to be signed with
     * @param callback         callback in case of success
     * @param error            callback in case of error
     */
    void generateCsr(
            KeyPair keyPair,
            String algorithm,
            int numberOfSatisfiedAuths,
            AuthSelection ks,
            GenerateCsrCallback callback,
            CallbackError error
    );

    /**
     * Success side of generateCsr. CsrFingerprintCallback calls it with the finished request on
     * both of its signing paths, after the request has been signed.
     */
    interface GenerateCsrCallback {
        /**
         * Receives a complete, signed request. When the success call itself throws, the error
         * callback is invoked as well.
         */
        void success(PKCS10CertificationRequest csr);
    }

    /**
     * Shared failure callback for the asynchronous operations. CsrFingerprintCallback passes its
     * own failures wrapped in CryptoException and prompt errors unchanged.
     * SignJwsFingerprintCallback passes both kinds unchanged.
     */
    interface CallbackError {
        /**
         * The throwable can be any type, including runtime errors, because callers catch
         * Throwable.
         */
        void error(Throwable t);
    }

    /**
     * Success side of the JWS signing methods. The object is passed after signing has completed.
     */
    interface SignJwsCallback {
        /**
         * SignJwsFingerprintCallback passes the same JWSObject instance it was created with, now
         * in the signed state.
         */
        void success(@NonNull JWSObject jws);
    }


}
