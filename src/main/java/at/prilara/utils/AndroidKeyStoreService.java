/*
 * Keeps a signing key and its binding certificate in the Android KeyStore, and signs CSRs and JWS
 * objects with that key behind a biometric or device-credential prompt. generateKeyPair creates
 * the key under keyAlias, with user-authentication rules chosen by SDK level and AuthSelection.
 * storeBinding places an issued certificate under certAlias, and loadKey and loadCertificate read
 * both back for signing. The signing methods build a JWS whose x5c header carries that
 * certificate, then hand a Signature and a callback object to BiometricAuthenticationDialog, so
 * results arrive asynchronously through the callbacks. Each operation opens a fresh keystore
 * instance. The only mutable state, tempKeyCreationError, is written by a failed attested key
 * generation and read by loadAttestationChain.
 */
package at.prilara.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import at.prilara.checklib.AuthCheckStatus;
import at.prilara.checklib.AuthChecks;
import at.prilara.common.AuthSelection;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.UnsupportedAuthenticationSelectionException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.oegvat.R;
import at.prilara.utils.biometrics.BiometricAuthenticationDialog;
import at.prilara.utils.biometrics.BiometricCompatCallback;
import at.prilara.utils.devicecapabilty.DeviceCapabilityCheck;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one alias pair fixed at construction; instances built with different aliases work on
 * separate entries of the same app keystore.
 */
public class AndroidKeyStoreService implements KeyStoreService {

    /**
     * Public alias constants for callers; the instance itself uses only the keyAlias and certAlias
     * passed to its constructor.
     */
    public static final String BINDING_KEY_ALIAS = "binding-key";
    public static final String BINDING_CERT_ALIAS = "binding-cert";

    public static final String CHECK_BINDING_KEY_ALIAS = "check-binding-key";
    public static final String CHECK_BINDING_CERT_ALIAS = "check-binding-cert";

    public static final String DEMO_VDA_ALIAS = "demo-vda-key";


    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private static final Logger log = LoggerFactory.getLogger(AndroidKeyStoreService.class);

    private final Activity activity;
    private final DeviceCapabilityCheck deviceCapabilityCheck;

    /**
     * Entry holding the generated key pair together with the certificate chain the keystore issues
     * for it, which loadAttestationChain returns.
     */
    private final String keyAlias;
    /**
     * Separate entry holding the binding certificate written by storeBinding and read by
     * loadCertificate; destroyBinding removes this entry and the key entry.
     */
    private final String certAlias;

    /**
     * Set by a failed attested generateKeyPair to the exception class, message and stack trace
     * joined by newlines, and cleared only when a later generation with a challenge succeeds. As
     * an instance field it is seen only by loadAttestationChain calls on this same object.
     */
    private String tempKeyCreationError;

    public AndroidKeyStoreService(
            Activity activity,
            DeviceCapabilityCheck deviceCapabilityCheck,
            String keyAlias,
            String certAlias) {
        this.activity = activity;
        this.deviceCapabilityCheck = deviceCapabilityCheck;
        this.keyAlias = keyAlias;
        this.certAlias = certAlias;
    }

    @Override
    public void generateCsr(
            KeyPair keyPair,
            String subject,
            int userAuthTimeout,
            AuthSelection authSelection, GenerateCsrCallback callback, CallbackError error) {
        String signAlgorithm;
        Signature cryptoObject = null;
        BiometricCompatCallback biometricCompatCallback = null;

        log.debug("generateCsr: " + subject);
        try {
            signAlgorithm = getSignatureAlgorithm(keyPair.getPrivate());
            // Null when userAuthTimeout is positive: the key then unlocks for a time window after
            // authentication, so no operation-bound Signature is given to the dialog.
            cryptoObject = getCryptoObject(keyPair, signAlgorithm, userAuthTimeout);
            biometricCompatCallback = new CsrFingerprintCallback(subject, keyPair, signAlgorithm, callback, error);

            CharSequence dialogTitle = activity.getApplicationContext().getText(R.string.dialog_binding_create_title);
            BiometricAuthenticationDialog fp = new BiometricAuthenticationDialog(
                    dialogTitle,
                    null,
                    null,
                    cryptoObject,
                    biometricCompatCallback,
                    activity,
                    authSelection
            );
            // Android 10 (API 29) uses a separate launch method that also receives the private
            // key.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                fp.launchSupportedDialogAPI29(keyPair.getPrivate());
            } else {
                fp.launchSupportedDialog();
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            log.error("generateCsr: Error", e);
            error.error(e);
        }
    }

    /**
     * Returns an initialized Signature for per-use keys (timeout zero or negative) and null
     * otherwise. With userAuthTimeout 30, for example, no Signature is created; with 0 or -1 one
     * is created and initialized with the private key.
     */
    private Signature getCryptoObject(KeyPair keyPair, String signatureAlgorithm, int useAuthTimeout) throws NoSuchAlgorithmException, InvalidKeyException {
        Signature cryptoObject = null;

        if (useAuthTimeout <= 0) {
            // Authentication per use: the signature must be initialized before the dialog is shown
            cryptoObject = Signature.getInstance(signatureAlgorithm);
            cryptoObject.initSign(keyPair.getPrivate());
        }
        return cryptoObject;
    }

    /**
     * Maps EC keys to SHA256withECDSA and every other key, null included, to SHA256withRSA.
     * getJwsAlgorithm makes the same split, so ES256 always pairs with ECDSA and RS256 with RSA.
     */
    private String getSignatureAlgorithm(Key key) {
        String signatureAlgorithm;
        if (key instanceof ECKey) {
            signatureAlgorithm = "SHA256withECDSA";
        } else {
            signatureAlgorithm = "SHA256withRSA";
        }
        return signatureAlgorithm;
    }

    @Override
    public void signJwsForSamlAuth(String appName, JWTClaimsSet claimsSet,
                                   SignJwsCallback callback, CallbackError error) {

        log.debug("signJwsForSamlAuth: " + keyAlias + ", " + certAlias);
        try {
            deviceCapabilityCheck.performCapabilityChecks();

            PrivateKey privateKey = loadKey();
            JWSAlgorithm algorithm = getJwsAlgorithm(privateKey);
            JWSObject jws = buildJwsObject(claimsSet, algorithm);

            CharSequence title = activity.getApplicationContext().getString(R.string.dialog_auth_fingerprint_title, appName);
            CharSequence detailTitle = activity.getApplicationContext().getString(R.string.dialog_auth_extBiometrics_title, appName);
            CharSequence detail = null;

            showFingerprintDialogForJws(callback, error, privateKey, algorithm, jws, title, detailTitle, detail);
        } catch (Throwable t) {
            log.error("signJwsForSamlAuth: Error", t);
            error.error(t);
        }
    }

    @Override
    public void signJwsForEidAuth(
            String appName,
            String spFriendlyName,
            Payload payload,
            SignJwsCallback callback,
            CallbackError error) {

        log.info("signJwsForEidAuth: '{}', '{}'", this.keyAlias, this.certAlias);

        try {
            deviceCapabilityCheck.performCapabilityChecks();
            PrivateKey privateKey = loadKey();
            JWSAlgorithm algorithm = getJwsAlgorithm(privateKey);
            JWSObject jwsObject = buildJwsObject(payload, algorithm);

            Context context = activity.getApplicationContext();
            CharSequence title = context.getString(R.string.dialog_auth_fingerprint_title, appName);
            CharSequence detailTitle = context.getString(R.string.dialog_auth_extBiometrics_title, appName);
            CharSequence detail = (spFriendlyName != null) ? context.getString(R.string.dialog_auth_detail, spFriendlyName) : null;

            showFingerprintDialogForJws(callback, error, privateKey, algorithm, jwsObject, title, detailTitle, detail);
        } catch (Throwable t) {
            log.error("signJwsForEidAuth: Error", t);
            error.error(t);
        }
    }

    /**
     * Creates an uninitialized Signature matching the key type, runs the capability checks again
     * and launches the prompt. SignJwsFingerprintCallback is given the JWS, the algorithm and both
     * caller callbacks.
     */
    private void showFingerprintDialogForJws(
            SignJwsCallback callback,
            CallbackError error,
            PrivateKey privateKey,
            JWSAlgorithm algorithm,
            JWSObject jws,
            CharSequence title,
            CharSequence detailTitle,
            CharSequence detail
    ) throws NoSuchAlgorithmException, InsufficientCapabilitiesException, InvalidKeyException {
        log.info("showFingerprintDialogForJws called");
        String signatureAlgorithm = getSignatureAlgorithm(privateKey);
        Signature signature = Signature.getInstance(signatureAlgorithm);
        Context applicationContext = activity.getApplicationContext();
        // The authentication choice comes from stored settings here, while generateCsr receives it
        // as a parameter.
        AuthSelection authSelection = AuthSelection.loadAuthSelection(applicationContext);
        deviceCapabilityCheck.performCapabilityChecks();
        BiometricCompatCallback biometricCompatCallback = new SignJwsFingerprintCallback(jws, algorithm, callback, error);

        // On API 29 the Signature is left uninitialized and the launcher receives a newly loaded
        // key. On other levels an absent key (null from loadKey) is turned into
        // KeyPermanentlyInvalidatedException, which the public callers report through error.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            BiometricAuthenticationDialog fp = new BiometricAuthenticationDialog(title, detailTitle, detail, signature, biometricCompatCallback, activity, authSelection);
            fp.launchSupportedDialogAPI29(loadKey());

        } else {
            if (privateKey == null) {
                throw new KeyPermanentlyInvalidatedException("Key not longer usable.");
            }
            // Initialized before the dialog is built, so the prompt receives a Signature already
            // bound to the private key.
            signature.initSign(privateKey);
            BiometricAuthenticationDialog fp = new BiometricAuthenticationDialog(title, detailTitle, detail, signature, biometricCompatCallback, activity, authSelection);
            fp.launchSupportedDialog();
        }
    }

    /**
     * Builds an unsigned JWS over the payload. Its single x5c entry is the Base64 form of the
     * binding certificate's DER encoding, and its type is bindingAuth. If no certificate is
     * stored, cert is null and this throws; the callers report that through error.
     */
    private JWSObject buildJwsObject(Payload payload, JWSAlgorithm algorithm) throws Exception {
        X509CertificateHolder cert = loadCertificate();

        JWSHeader jwsHeader = new JWSHeader.Builder(algorithm)
                .x509CertChain(Collections.singletonList(Base64.encode(cert.getEncoded())))
                .type(new JOSEObjectType("bindingAuth"))
                .build();
        return new JWSObject(jwsHeader, payload);
    }

    /**
     * JWT variant: copies the claims and replaces sub with the certificate subject's
     * distinguished-name string. It sets x5c the same way but adds no type header, and returns a
     * SignedJWT, which is a JWSObject subtype.
     */
    private JWSObject buildJwsObject(JWTClaimsSet claims, JWSAlgorithm algorithm) throws Exception {
        X509CertificateHolder cert = loadCertificate();

        JWTClaimsSet extendedClaims = new JWTClaimsSet.Builder(claims)
                .subject(cert.getSubject().toString())
                .build();

        JWSHeader jwsHeader = new JWSHeader.Builder(algorithm)
                .x509CertChain(Collections.singletonList(Base64.encode(cert.getEncoded())))
                .build();
        return new SignedJWT(jwsHeader, extendedClaims);
    }

    private JWSAlgorithm getJwsAlgorithm(PrivateKey privateKey) {
        if (privateKey instanceof ECKey) {
            return JWSAlgorithm.ES256;
        } else {
            return JWSAlgorithm.RS256;
        }
    }

    @Override
    public void destroyBinding() throws CryptoException {
        try {
            log.debug("destroyBinding: " + keyAlias + ", " + certAlias);

            KeyStore keyStore = loadKeyStore();
            keyStore.deleteEntry(keyAlias);
            keyStore.deleteEntry(certAlias);
        } catch (Throwable t) {
            log.warn("destroyBinding: error", t);
            throw new CryptoException(t);
        }
    }

    @Override
    public X509CertificateHolder loadCertificate() throws CryptoException {
        try {
            log.debug("loadCertificate: " + certAlias);

            KeyStore keyStore = loadKeyStore();
            Certificate cert = null;

            if (keyStore.containsAlias(certAlias)) {
                cert = keyStore.getCertificate(certAlias);
            }

            if (cert == null) {
                return null;
            } else {
                return new X509CertificateHolder(cert.getEncoded());
            }
        } catch (Throwable t) {
            log.warn("loadCertificate: error", t);
            throw new CryptoException(t);
        }
    }

    /**
     * Reads the private key without a password; standard KeyStore.getKey returns null for an
     * absent alias, so callers can receive null. Every failure becomes
     * KeyPermanentlyInvalidatedException carrying only the original message; the cause and stack
     * trace are only logged here.
     */
    private PrivateKey loadKey() throws KeyPermanentlyInvalidatedException {
        try {
            log.debug("loadKey: " + keyAlias);

            KeyStore keyStore = loadKeyStore();

            PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, null);

            return key;
        } catch (Throwable t) {
            log.warn("loadKey: error", t);
            throw new KeyPermanentlyInvalidatedException(t.getMessage());
        }
    }

    @Override
    public boolean isKeySuitableForJwtAuth() throws CryptoException {
        try {
            PrivateKey privateKey = loadKey();
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), ANDROID_KEY_STORE);
            KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);

            boolean suitable = keyInfo.getUserAuthenticationValidityDurationSeconds() <= 0;

            log.debug("isKeySuitableForJwtAuth: returns " + suitable);

            return suitable;
        } catch (Throwable t) {
            log.warn("isKeySuitableForJwtAuth: error", t);
            throw new CryptoException(t);
        }
    }

    @Override
    public List<byte[]> loadAttestationChain() {
        try {
            log.debug("loadAttestationChain: " + keyAlias);

            List<byte[]> result = new ArrayList<>();

            KeyStore keyStore = loadKeyStore();
            // A recorded generation error takes precedence over any chain. The result is then
            // exactly two entries, the UTF-8 bytes of ERROR and of the stored text, so its first
            // element is not a certificate. The keystore is loaded before this check, so a load
            // failure yields null even when an error is recorded.
            if (tempKeyCreationError != null) {
                log.debug("Returning key creation error: {}", tempKeyCreationError);
                result.add("ERROR".getBytes(StandardCharsets.UTF_8));
                result.add(tempKeyCreationError.getBytes(StandardCharsets.UTF_8));
                return result;
            }

            Certificate[] certs = null;

            if (keyStore.containsAlias(keyAlias)) {
                certs = keyStore.getCertificateChain(keyAlias);
            }

            if (certs == null) {
                return null;
            } else {
                for (Certificate cert : certs) {
                    result.add(cert.getEncoded());
                }
                return result;
            }
        } catch (Throwable t) {
            log.warn("loadAttestationChain: error", t);
            return null;
        }
    }

    @Override
    public void storeBinding(X509CertificateHolder binding) throws CryptoException {
        try {
            log.debug("storeBinding: " + certAlias);

            KeyStore keyStore = loadKeyStore();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            X509Certificate jcaCert = converter.getCertificate(binding);

            if (keyStore.isKeyEntry(certAlias)) {
                Key key = keyStore.getKey(certAlias, null);
                keyStore.setKeyEntry(certAlias, key, null, new Certificate[]{jcaCert});
            } else {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                keyPairGenerator.initialize(4096);
                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                keyStore.setKeyEntry(certAlias, keyPair.getPrivate(), null, new Certificate[]{jcaCert});
            }

        } catch (Throwable t) {
            log.warn("storeBinding: error", t);
            throw new CryptoException(t);
        }
    }

    @Override
    public KeyPair generateKeyPair(int keySize, String keyType, boolean userAuthRequired, int userAuthTimeout, byte[] attestationChallenge)
            throws CryptoException, UnsupportedAuthenticationSelectionException {
        // Uses biometric-only authentication as the default selection.
        return generateKeyPair(keySize, keyType, userAuthRequired, userAuthTimeout, attestationChallenge, AuthSelection.ONLY_BIOMETRY);
    }

    /**
     * Creates an EC/RSA key pair in the Android KeyStore. If creation with an attestation challenge fails,
     * the error is kept for {@link #loadAttestationChain()} and the key pair is created without attestation.
     */
    @Override
    public KeyPair generateKeyPair(
            int keySize,
            String keyType,
            boolean userAuthRequired,
            int userAuthTimeout,
            byte[] attestationChallenge,
            AuthSelection authSelection
    ) throws CryptoException, UnsupportedAuthenticationSelectionException {
        try {
            log.info(String.format(Locale.ENGLISH, "generateKeyPair: %s, %d, %s, %b, %s, %s, %s",
                    this.keyAlias, keySize, keyType, userAuthRequired, userAuthTimeout, Arrays.toString(attestationChallenge), authSelection));

            // Only the exact, case-sensitive strings EC and RSA are accepted. The CryptoException
            // thrown here is caught below like any other failure. With a challenge it therefore
            // records the error text and triggers the retry, which fails the same way and ends in
            // a CryptoException wrapping this one.
            if (!Objects.equals(keyType, "EC") && !Objects.equals(keyType, "RSA")) {
                log.warn("Unexpected keyType '{}'", keyType);
                throw new CryptoException("KeyType");
            }

            KeyStore keyStore = loadKeyStore();
            log.info("generateKeyPair: Loaded keystore '{}'", keyStore);

            Date now = new Date();
            // The certificate the keystore issues for the key gets subject CN=<keyAlias> and a
            // validity period starting now. SHA-256 is the only digest the key permits, which
            // matches the SHA256 signature algorithms chosen elsewhere in this class.
            X500Principal subject = new X500Principal("CN=" + this.keyAlias);
            // The second argument is the purposes bitmask the generated key is restricted to.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    this.keyAlias,
                    4 | 8
            )
                    .setKeySize(keySize)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setCertificateNotBefore(now)
                    .setCertificateSubject(subject);

            // RSA keys may sign with PKCS#1 v1.5 or PSS padding; the SHA256withRSA algorithm used
            // for signing relies on PKCS#1 v1.5.
            if (Objects.equals(keyType, "RSA")) {
                builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS);
            }

            // Without userAuthRequired none of these branches run, so userAuthTimeout and
            // authSelection are ignored and the key needs no prompt.
            if (userAuthRequired) {
                Context currentContext = activity.getApplicationContext();
                AuthCheckStatus authCheckStatus = AuthChecks.getCurrentStatus(currentContext);
                log.info("generateKeyPair: setUserAuthenticationRequired with true");
                builder.setUserAuthenticationRequired(true);

                int current_sdk = Build.VERSION.SDK_INT;

                // API 28 and below accept only biometric-only selection and reject any other value
                // before the device checks run. On API 24 to 28 the key is also invalidated when a
                // new biometric is enrolled.
                if (current_sdk <= 28) {
                    if (authSelection != AuthSelection.ONLY_BIOMETRY) {
                        log.warn("Unsupported authSelection '{}': only biometric authentication is supported in this Android version", authSelection);
                        throw new UnsupportedAuthenticationSelectionException("Android Version only supports Biometric Authentication");
                    }
                    deviceCapabilityCheck.checkBiometry(authCheckStatus);
                    log.info("generateKeyPair: setUserAuthenticationValidityDurationSeconds with '{}'", userAuthTimeout);
                    builder.setUserAuthenticationValidityDurationSeconds(userAuthTimeout);

                    if (current_sdk >= Build.VERSION_CODES.N) {
                        log.info("generateKeyPair: setInvalidatedByBiometricEnrollment with true");
                        builder.setInvalidatedByBiometricEnrollment(true);
                    }

                } else if (current_sdk == Build.VERSION_CODES.Q) {
                    if (authSelection == AuthSelection.BIOMETRY_AND_PIN) {
                        deviceCapabilityCheck.checkBiometry(authCheckStatus);
                        deviceCapabilityCheck.checkPIN(authCheckStatus);
                        log.info("generateKeyPair: setInvalidatedByBiometricEnrollment with false");
                        builder.setInvalidatedByBiometricEnrollment(false);
                        log.info("generateKeyPair: setUserAuthenticationValidityDurationSeconds with '{}'", userAuthTimeout);
                        builder.setUserAuthenticationValidityDurationSeconds(userAuthTimeout);
                    } else if (authSelection == AuthSelection.ONLY_PIN) {
                        log.warn("Android Version does not support only PIN");
                        throw new UnsupportedAuthenticationSelectionException("Android Version does not support only PIN");
                    } else if (authSelection == AuthSelection.ONLY_BIOMETRY) {
                        deviceCapabilityCheck.checkBiometry(authCheckStatus);
                        log.info("generateKeyPair: setInvalidatedByBiometricEnrollment with true");
                        builder.setInvalidatedByBiometricEnrollment(true);
                        log.info("generateKeyPair: setUserAuthenticationValidityDurationSeconds with '{}'", userAuthTimeout);
                        builder.setUserAuthenticationValidityDurationSeconds(userAuthTimeout);
                    }
                } else if (current_sdk >= Build.VERSION_CODES.R) { //API 30 +
                    if (authSelection == AuthSelection.BIOMETRY_AND_PIN) {
                        deviceCapabilityCheck.checkBiometry(authCheckStatus);
                        deviceCapabilityCheck.checkPIN(authCheckStatus);
                        log.info("generateKeyPair: setUserAuthenticationParameters with '{}'", userAuthTimeout);
                        log.info("generateKeyPair: setInvalidatedByBiometricEnrollment with false");
                        builder.setUserAuthenticationParameters(userAuthTimeout, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL)
                                .setInvalidatedByBiometricEnrollment(false);
                    } else if (authSelection == AuthSelection.ONLY_BIOMETRY) {
                        deviceCapabilityCheck.checkBiometry(authCheckStatus);
                        log.info("generateKeyPair: setUserAuthenticationParameters with '{}'", userAuthTimeout);
                        log.info("generateKeyPair: setInvalidatedByBiometricEnrollment with true");
                        builder.setUserAuthenticationParameters(userAuthTimeout, KeyProperties.AUTH_BIOMETRIC_STRONG)
                                .setInvalidatedByBiometricEnrollment(true);
                    } else if (authSelection == AuthSelection.ONLY_PIN) {
                        deviceCapabilityCheck.checkPIN(authCheckStatus);
                        log.info("generateKeyPair: setUserAuthenticationParameters with '{}'", userAuthTimeout);
                        log.info("generateKeyPair: setInvalidatedByBiometricEnrollment with false");
                        builder.setUserAuthenticationParameters(userAuthTimeout, KeyProperties.AUTH_DEVICE_CREDENTIAL)
                                .setInvalidatedByBiometricEnrollment(false);
                    }
                }
            }

            // With a challenge, the keystore embeds it in the attestation certificate chain that
            // loadAttestationChain later returns.
            if (attestationChallenge != null) {
                log.info("generateKeyPair: setAttestationChallenge with '{}'", attestationChallenge);
                builder.setAttestationChallenge(attestationChallenge);
            }

            // The key pair is created inside AndroidKeyStore under keyAlias, using every setting
            // collected in the builder.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyType, ANDROID_KEY_STORE);
            keyPairGenerator.initialize(builder.build());

            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // Only an attested success clears the recorded error. A plain generation leaves it
            // set, including the fallback retry below.
            if (attestationChallenge != null) {
                tempKeyCreationError = null;
            }
            return keyPair;
        } catch (UnsupportedAuthenticationSelectionException e) {
            log.warn("generateKeyPair: error", e);
            throw e;
        } catch (Throwable t) {
            log.warn("generateKeyPair: error", t);
            // Without a challenge there is no fallback, so the failure is wrapped and thrown.
            if (attestationChallenge == null) {
                throw new CryptoException(t);
            }

            // Stays set until a later attested key generation succeeds, so until then
            // loadAttestationChain returns the "ERROR" marker and this text instead of a certificate chain.
            tempKeyCreationError = t.getClass().getName() + "\n" + t.getMessage() + "\n" + Log.getStackTraceString(t);

            try {
                // Retries once with the same settings minus the challenge; the retry's null
                // challenge stops any further recursion. If the retry also fails, the original
                // failure is wrapped rather than the retry's, and the recorded error text stays
                // set.
                return generateKeyPair(keySize, keyType, userAuthRequired, userAuthTimeout, null, authSelection);
            } catch (Throwable tt) {
                throw new CryptoException(t);
            }
        }
    }

    /**
     * Opens a new AndroidKeyStore instance on each call, so every method sees the current entries.
     * load(null, null) must run before any entry access; this keystore takes no stream or
     * password.
     */
    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null, null);
        return keyStore;
    }

}
