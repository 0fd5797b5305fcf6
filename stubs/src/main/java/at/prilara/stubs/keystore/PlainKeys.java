// Stand-in for the Android key store (the device part Robolectric doesn't give): the real key
// material, made by the JVM's installed providers, so that plain Signature/Cipher can use it.
package at.prilara.stubs.keystore;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Key pairs and key factories of the other installed providers (never this stand-in itself), tried
 * in the JVM's provider order: the same provider Signature.getInstance(...) picks first, so the
 * app can sign with the keys after the (stand-in) biometric prompt. Under Robolectric that is
 * Conscrypt, as on a device; in a plain JVM it is SunEC / SunRsaSign. A provider that fails
 * (Robolectric's SunEC cannot make EC keys, its EC parameters going to Conscrypt) is skipped.
 */
final class PlainKeys {

    private PlainKeys() {
    }

    static KeyPair generateEc(String curve) throws GeneralSecurityException {
        return generate("EC", new ECGenParameterSpec(curve));
    }

    static KeyPair generateRsa(int keySize, BigInteger publicExponent) throws GeneralSecurityException {
        return generate("RSA", new RSAKeyGenParameterSpec(keySize, publicExponent));
    }

    private static KeyPair generate(String algorithm, AlgorithmParameterSpec spec) throws GeneralSecurityException {
        GeneralSecurityException failure = null;
        for (Provider provider : others("KeyPairGenerator", algorithm)) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
                generator.initialize(spec);
                return generator.generateKeyPair();
            } catch (GeneralSecurityException | RuntimeException e) {
                if (failure == null) {
                    failure = new GeneralSecurityException("no provider could generate an " + algorithm + " key pair");
                }
                failure.addSuppressed(e);
            }
        }
        throw failure != null ? failure
                : new NoSuchAlgorithmException("no provider besides " + AndroidKeyStoreProvider.NAME
                        + " offers KeyPairGenerator." + algorithm);
    }

    static KeyFactory keyFactory(String algorithm) throws NoSuchAlgorithmException {
        for (Provider provider : others("KeyFactory", algorithm)) {
            return KeyFactory.getInstance(algorithm, provider);
        }
        throw new NoSuchAlgorithmException("no provider besides " + AndroidKeyStoreProvider.NAME
                + " offers KeyFactory." + algorithm);
    }

    /** The installed providers other than the stand-in that offer the service, in JVM order. */
    private static java.util.List<Provider> others(String type, String algorithm) {
        java.util.List<Provider> out = new java.util.ArrayList<>();
        for (Provider provider : Security.getProviders()) {
            if (!AndroidKeyStoreProvider.NAME.equals(provider.getName())
                    && provider.getService(type, algorithm) != null) {
                out.add(provider);
            }
        }
        return out;
    }
}
