// Stand-in for the Android key store (the device part Robolectric doesn't give): KeyGenerator
// "AES" / "HmacSHA256" of provider "AndroidKeyStore".
package at.prilara.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyGenerator "AES" / "HmacSHA256" of the stand-in key store: initialised with a
 * KeyGenParameterSpec it makes random key bytes, stores them as a SecretKeyEntry under the spec's
 * alias and returns them as a plain SecretKeySpec, which the JDK's Cipher / Mac accept. AES keys
 * are 128 (default), 192 or 256 bits; HMAC keys 64 to 512 bits in steps of 8 (default 256).
 */
final class AndroidKeyStoreKeyGenerator extends javax.crypto.KeyGeneratorSpi {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String algorithm;
    private KeyParams params;

    AndroidKeyStoreKeyGenerator(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("Cannot initialize without a "
                + KeyGenParameterSpec.class.getName() + " parameter");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("Cannot initialize without a "
                + KeyGenParameterSpec.class.getName() + " parameter");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        params = null;
        if (!(spec instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Cannot initialize without a "
                    + KeyGenParameterSpec.class.getName() + " parameter");
        }
        KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec;
        if (keySpec.getKeystoreAlias() == null || keySpec.getKeystoreAlias().isEmpty()) {
            throw new InvalidAlgorithmParameterException("Keystore alias must be set");
        }
        if (keySpec.isStrongBoxBacked()) {
            throw new StrongBoxUnavailableException("No StrongBox on this (stand-in) device");
        }
        int keySize = keySpec.getKeySize();
        if ("AES".equals(algorithm)) {
            if (keySize == -1) {
                keySize = 128;
            }
            if (keySize != 128 && keySize != 192 && keySize != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + keySize
                        + ". Supported: 128, 192, 256");
            }
        } else {
            if (keySize == -1) {
                keySize = 256;
            }
            if (keySize < 64 || keySize > 512 || keySize % 8 != 0) {
                throw new InvalidAlgorithmParameterException("HMAC key size must be a multiple of 8 "
                        + "from 64 to 512 bits: " + keySize);
            }
        }
        params = KeyParams.fromKeyGenSpec(keySpec, algorithm, keySize);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (params == null) {
            throw new IllegalStateException("Not initialized");
        }
        KeyParams p = params.copy();
        p.creationDate = new Date();
        byte[] material = new byte[p.keySize / 8];
        RANDOM.nextBytes(material);
        SecretKey key = new SecretKeySpec(material, algorithm);
        KeyStoreContents.put(p.alias, new KeyStoreContents.Entry(key, null, p));
        return key;
    }
}
