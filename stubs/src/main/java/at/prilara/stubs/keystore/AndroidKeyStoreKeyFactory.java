// Stand-in for the Android key store (the device part Robolectric doesn't give): KeyFactory
// "EC" / "RSA" of provider "AndroidKeyStore", which describes stored keys through KeyInfo.
package at.prilara.stubs.keystore;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * KeyFactory "EC" / "RSA" of the stand-in key store.
 * <ul>
 *   <li>getKeySpec(privateKey, KeyInfo.class) for a private key of the store gives a KeyInfo: inside
 *       secure hardware, security level TRUSTED_ENVIRONMENT, origin, size, purposes, digests,
 *       paddings, validity dates and the user authentication settings the key was created with.
 *       A key the store does not hold (never stored, or deleted) gives InvalidKeySpecException.</li>
 *   <li>Other specs of a private key are refused (key material does not leave the device's key
 *       store); public keys and public key specs are handled by the KeyFactory of
 *       the other installed providers.</li>
 * </ul>
 */
final class AndroidKeyStoreKeyFactory extends java.security.KeyFactorySpi {

    private final String algorithm;

    AndroidKeyStoreKeyFactory(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            return PlainKeys.keyFactory(algorithm).generatePublic(keySpec);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("To generate a key pair in Android Keystore, use KeyPairGenerator "
                + "initialized with " + android.security.keystore.KeyGenParameterSpec.class.getName());
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass) throws InvalidKeySpecException {
        if (key == null) {
            throw new InvalidKeySpecException("key == null");
        }
        if (keySpecClass == null) {
            throw new InvalidKeySpecException("keySpecClass == null");
        }
        if (key instanceof PublicKey) {
            try {
                return PlainKeys.keyFactory(algorithm).getKeySpec(key, keySpecClass);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new InvalidKeySpecException(e);
            }
        }
        KeyStoreContents.Entry entry = KeyStoreContents.findByKey(key);
        if (entry == null || !entry.isPrivateKey()) {
            throw new InvalidKeySpecException("Unsupported key type: " + key.getClass().getName()
                    + ". This KeyFactory only describes private keys held by " + AndroidKeyStoreProvider.NAME);
        }
        if (!KeyInfo.class.equals(keySpecClass)) {
            throw new InvalidKeySpecException("Key material export of Android Keystore private keys is not"
                    + " supported; only " + KeyInfo.class.getName() + " is");
        }
        return keySpecClass.cast(keyInfo(entry.params));
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("key == null");
        }
        if (key instanceof PublicKey) {
            return key;
        }
        KeyStoreContents.Entry entry = KeyStoreContents.findByKey(key);
        if (entry == null) {
            throw new InvalidKeyException("To import a key into Android Keystore, use KeyStore.setEntry");
        }
        return entry.key;
    }

    /** The KeyInfo of a stored key: in the TEE, with the authorizations it was created with. */
    static KeyInfo keyInfo(KeyParams p) {
        boolean auth = p.userAuthenticationRequired;
        return new KeyInfo(
                p.alias,
                true,                                          // insideSecureHardware
                p.origin,
                p.keySize,
                p.keyValidityStart,
                p.keyValidityForOriginationEnd,
                p.keyValidityForConsumptionEnd,
                p.purposes,
                p.encryptionPaddings,
                p.signaturePaddings,
                p.digests,
                p.blockModes,
                auth,
                auth ? p.userAuthenticationValidityDurationSeconds : 0,
                auth ? p.userAuthenticationType : 0,
                auth,                                          // auth enforced by secure hardware
                auth && p.userAuthenticationValidWhileOnBody,
                p.unlockedDeviceRequired,
                p.userPresenceRequired,
                auth && p.invalidatedByBiometricEnrollment,
                p.userConfirmationRequired,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                p.maxUsageCount);
    }
}
