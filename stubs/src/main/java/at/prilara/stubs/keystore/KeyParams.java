// Stand-in for the Android key store (the device part Robolectric doesn't give): the
// authorizations a key was created with, as the device's key store would keep them next to the key.
package at.prilara.stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.Set;

/**
 * What the key store remembers about one key: algorithm, size, purposes, digests, paddings, the
 * user authentication settings and the validity dates. Filled from the spec the caller gave
 * (KeyGenParameterSpec, the legacy KeyPairGeneratorSpec) or, for keys imported
 * without a spec, from the defaults the Android key store uses for such imports. {@link
 * AndroidKeyStoreKeyFactory} turns it into a KeyInfo.
 */
final class KeyParams implements Cloneable {

    /** Digests the Android key store grants an imported key. */
    private static final String[] ALL_DIGESTS = {
            KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_MD5, KeyProperties.DIGEST_SHA1,
            KeyProperties.DIGEST_SHA224, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
            KeyProperties.DIGEST_SHA512};

    String alias;
    /** "EC" or "RSA". */
    String algorithm;
    int keySize;
    /** Standard curve name (secp256r1 ...) for EC keys, otherwise null. */
    String ecCurve;
    /** Public exponent of RSA keys, otherwise null. */
    java.math.BigInteger rsaPublicExponent;
    int purposes;
    String[] digests = new String[0];
    String[] encryptionPaddings = new String[0];
    String[] signaturePaddings = new String[0];
    String[] blockModes = new String[0];
    String[] mgf1Digests = new String[0];
    boolean userAuthenticationRequired;
    /** Seconds an authentication stays valid; 0 means one authentication per use. */
    int userAuthenticationValidityDurationSeconds;
    /** KeyProperties.AUTH_* bits; 0 when no user authentication is required. */
    int userAuthenticationType;
    boolean userAuthenticationValidWhileOnBody;
    boolean invalidatedByBiometricEnrollment;
    boolean unlockedDeviceRequired;
    boolean userPresenceRequired;
    boolean userConfirmationRequired;
    Date keyValidityStart;
    Date keyValidityForOriginationEnd;
    Date keyValidityForConsumptionEnd;
    int maxUsageCount = KeyProperties.UNRESTRICTED_USAGE_COUNT;
    /** KeyProperties.ORIGIN_GENERATED or ORIGIN_IMPORTED. */
    int origin;
    Date creationDate = new Date();
    /** The attestation challenge of a generated key pair, null when none was asked for. */
    byte[] attestationChallenge;

    private KeyParams() {
    }

    /** Parameters of a key generated from a KeyGenParameterSpec (API 23+ path). */
    static KeyParams fromKeyGenSpec(KeyGenParameterSpec spec, String algorithm, int keySize) {
        KeyParams p = new KeyParams();
        p.alias = spec.getKeystoreAlias();
        p.algorithm = algorithm;
        p.keySize = keySize;
        p.purposes = spec.getPurposes();
        p.digests = spec.isDigestsSpecified() ? spec.getDigests() : new String[0];
        p.encryptionPaddings = nonNull(spec.getEncryptionPaddings());
        p.signaturePaddings = nonNull(spec.getSignaturePaddings());
        p.blockModes = nonNull(spec.getBlockModes());
        p.mgf1Digests = spec.isMgf1DigestsSpecified() ? toArray(spec.getMgf1Digests()) : new String[0];
        p.setUserAuth(spec.isUserAuthenticationRequired(),
                spec.getUserAuthenticationValidityDurationSeconds(),
                spec.getUserAuthenticationType(),
                spec.isUserAuthenticationValidWhileOnBody(),
                spec.isInvalidatedByBiometricEnrollment());
        p.unlockedDeviceRequired = spec.isUnlockedDeviceRequired();
        p.userPresenceRequired = spec.isUserPresenceRequired();
        p.userConfirmationRequired = spec.isUserConfirmationRequired();
        p.keyValidityStart = spec.getKeyValidityStart();
        p.keyValidityForOriginationEnd = spec.getKeyValidityForOriginationEnd();
        p.keyValidityForConsumptionEnd = spec.getKeyValidityForConsumptionEnd();
        p.maxUsageCount = spec.getMaxUsageCount();
        p.origin = KeyProperties.ORIGIN_GENERATED;
        byte[] challenge = spec.getAttestationChallenge();
        p.attestationChallenge = challenge == null ? null : challenge.clone();
        return p;
    }

    /**
     * Parameters of a key pair generated from the legacy KeyPairGeneratorSpec: like the device, such
     * a key may be used for every purpose, with every digest and padding and without user
     * authentication.
     */
    static KeyParams fromLegacySpec(KeyPairGeneratorSpec spec, String algorithm, int keySize) {
        KeyParams p = unrestricted(spec.getKeystoreAlias(), algorithm, keySize);
        p.origin = KeyProperties.ORIGIN_GENERATED;
        return p;
    }

    /** Parameters of a key put into the store with setKeyEntry / setEntry. */
    static KeyParams imported(String alias, Key key) {
        KeyParams p = unrestricted(alias, key.getAlgorithm(), keySizeOf(key));
        p.origin = KeyProperties.ORIGIN_IMPORTED;
        return p;
    }

    private static KeyParams unrestricted(String alias, String algorithm, int keySize) {
        KeyParams p = new KeyParams();
        p.alias = alias;
        p.algorithm = algorithm;
        p.keySize = keySize;
        p.purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY;
        p.digests = ALL_DIGESTS.clone();
        if (KeyProperties.KEY_ALGORITHM_RSA.equalsIgnoreCase(algorithm)) {
            p.encryptionPaddings = new String[]{KeyProperties.ENCRYPTION_PADDING_NONE,
                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP};
            p.signaturePaddings = new String[]{KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                    KeyProperties.SIGNATURE_PADDING_RSA_PSS};
        }
        return p;
    }

    private void setUserAuth(boolean required, int timeoutSeconds, int type, boolean whileOnBody,
                             boolean invalidatedByEnrollment) {
        userAuthenticationRequired = required;
        if (required) {
            // -1 (the pre-API-30 way of asking for per-use authentication) and 0 both mean "every
            // use"; the device then stores no timeout and reports 0.
            userAuthenticationValidityDurationSeconds = Math.max(0, timeoutSeconds);
            userAuthenticationType = type;
            userAuthenticationValidWhileOnBody = whileOnBody;
            // The key is only bound to the enrolled biometrics when biometrics may unlock it.
            invalidatedByBiometricEnrollment = invalidatedByEnrollment
                    && (type & KeyProperties.AUTH_BIOMETRIC_STRONG) != 0;
        }
    }

    /** A copy with its own arrays and dates. */
    KeyParams copy() {
        try {
            KeyParams c = (KeyParams) super.clone();
            c.digests = digests.clone();
            c.encryptionPaddings = encryptionPaddings.clone();
            c.signaturePaddings = signaturePaddings.clone();
            c.blockModes = blockModes.clone();
            c.mgf1Digests = mgf1Digests.clone();
            c.attestationChallenge = attestationChallenge == null ? null : attestationChallenge.clone();
            c.creationDate = new Date(creationDate.getTime());
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static int keySizeOf(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        }
        byte[] encoded = key.getEncoded();
        return encoded == null ? -1 : encoded.length * 8;
    }

    private static String[] nonNull(String[] values) {
        return values == null ? new String[0] : values;
    }

    private static String[] toArray(Set<String> values) {
        return values == null ? new String[0] : values.toArray(new String[0]);
    }
}
