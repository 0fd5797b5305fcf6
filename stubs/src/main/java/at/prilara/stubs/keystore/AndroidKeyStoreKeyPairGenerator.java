// Stand-in for the Android key store (the device part Robolectric doesn't give): KeyPairGenerator
// "EC" / "RSA" of provider "AndroidKeyStore".
package at.prilara.stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * KeyPairGenerator "EC" / "RSA" of the stand-in key store. Initialised with a KeyGenParameterSpec
 * (or the legacy KeyPairGeneratorSpec) it makes a real key pair (with the JVM's other providers,
 * see {@link PlainKeys}) and stores it under the spec's alias, replacing what was there:
 * <ul>
 *   <li>without attestation challenge, with one self-signed certificate (the spec's subject,
 *       serial number and validity, defaults "CN=fake", 1, 1970-01-01 .. 2048-01-01);</li>
 *   <li>with an attestation challenge, with leaf + intermediate + root from the stand-in
 *       attestation CA, the leaf carrying the key attestation extension (see {@link KeyDescription}).</li>
 * </ul>
 * Sizes and curves are those a device supports: EC P-224/256/384/521 (default P-256), RSA 512 to
 * 8192 bits in steps of 8 (default 2048, exponent F4). As on the device a challenge longer than 128
 * bytes fails, and asking for StrongBox fails (the stand-in device has only a TEE).
 */
final class AndroidKeyStoreKeyPairGenerator extends java.security.KeyPairGeneratorSpi {

    private static final int MAX_CHALLENGE_LENGTH = 128;

    private final String algorithm;

    private KeyParams params;
    private X500Principal subject;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;

    AndroidKeyStoreKeyPairGenerator(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new IllegalArgumentException(KeyGenParameterSpec.class.getName() + " or "
                + KeyPairGeneratorSpec.class.getName() + " required to initialize this KeyPairGenerator");
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        params = null;
        if (spec instanceof KeyGenParameterSpec) {
            initFrom((KeyGenParameterSpec) spec);
        } else if (spec instanceof KeyPairGeneratorSpec) {
            initFrom((KeyPairGeneratorSpec) spec);
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported params class: "
                    + (spec == null ? "null" : spec.getClass().getName()) + ". Supported: "
                    + KeyGenParameterSpec.class.getName() + ", " + KeyPairGeneratorSpec.class.getName());
        }
    }

    private void initFrom(KeyGenParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (spec.getKeystoreAlias() == null || spec.getKeystoreAlias().isEmpty()) {
            throw new InvalidAlgorithmParameterException("Keystore alias must be set");
        }
        if (spec.isStrongBoxBacked()) {
            throw new StrongBoxUnavailableException("No StrongBox on this (stand-in) device");
        }
        KeyParams p = KeyParams.fromKeyGenSpec(spec, algorithm, spec.getKeySize());
        // A too long attestation challenge is accepted here; as on the device, generating fails.
        resolveSizeAndParameters(p, spec.getKeySize(), spec.getAlgorithmParameterSpec());
        params = p;
        subject = spec.getCertificateSubject();
        serial = spec.getCertificateSerialNumber();
        notBefore = spec.getCertificateNotBefore();
        notAfter = spec.getCertificateNotAfter();
    }

    private void initFrom(KeyPairGeneratorSpec spec) throws InvalidAlgorithmParameterException {
        String keyType = spec.getKeyType();
        if (keyType != null && !keyType.equalsIgnoreCase(algorithm)) {
            throw new InvalidAlgorithmParameterException("Key type (" + keyType
                    + ") does not match the KeyPairGenerator's algorithm (" + algorithm + ")");
        }
        if (spec.getKeystoreAlias() == null || spec.getKeystoreAlias().isEmpty()) {
            throw new InvalidAlgorithmParameterException("Keystore alias must be set");
        }
        KeyParams p = KeyParams.fromLegacySpec(spec, algorithm, spec.getKeySize());
        resolveSizeAndParameters(p, spec.getKeySize(), spec.getAlgorithmParameterSpec());
        params = p;
        subject = spec.getSubjectDN();
        serial = spec.getSerialNumber();
        notBefore = spec.getStartDate();
        notAfter = spec.getEndDate();
    }

    /** Key size, curve and exponent from the spec, checked and defaulted as the device does. */
    private void resolveSizeAndParameters(KeyParams p, int keySize, AlgorithmParameterSpec algSpec)
            throws InvalidAlgorithmParameterException {
        if ("EC".equals(algorithm)) {
            String curve = null;
            if (algSpec instanceof ECGenParameterSpec) {
                curve = standardCurveName(((ECGenParameterSpec) algSpec).getName());
                if (curve == null) {
                    throw new InvalidAlgorithmParameterException("Unsupported EC curve name: "
                            + ((ECGenParameterSpec) algSpec).getName() + ". Supported: P-224, P-256, P-384, P-521");
                }
            } else if (algSpec != null) {
                throw new InvalidAlgorithmParameterException("EC may only use ECGenParameterSpec");
            }
            int curveSize = curve == null ? -1 : curveSize(curve);
            if (keySize == -1) {
                keySize = curveSize == -1 ? 256 : curveSize;
            } else if (curveSize != -1 && curveSize != keySize) {
                throw new InvalidAlgorithmParameterException("EC key size must match between "
                        + "KeyGenParameterSpec and AlgorithmParameterSpec: " + keySize + " vs " + curve);
            }
            if (curve == null) {
                curve = curveForSize(keySize);
                if (curve == null) {
                    throw new InvalidAlgorithmParameterException("Unsupported EC key size: " + keySize
                            + " bits. Supported: 224, 256, 384, 521");
                }
            }
            p.keySize = keySize;
            p.ecCurve = curve;
        } else {
            BigInteger exponent = RSAKeyGenParameterSpec.F4;
            if (algSpec instanceof RSAKeyGenParameterSpec) {
                RSAKeyGenParameterSpec rsaSpec = (RSAKeyGenParameterSpec) algSpec;
                if (keySize == -1) {
                    keySize = rsaSpec.getKeysize();
                } else if (keySize != rsaSpec.getKeysize()) {
                    throw new InvalidAlgorithmParameterException("RSA key size must match between "
                            + "KeyGenParameterSpec and AlgorithmParameterSpec: " + keySize + " vs "
                            + rsaSpec.getKeysize());
                }
                if (rsaSpec.getPublicExponent() != null) {
                    exponent = rsaSpec.getPublicExponent();
                }
            } else if (algSpec != null) {
                throw new InvalidAlgorithmParameterException("RSA may only use RSAKeyGenParameterSpec");
            }
            if (keySize == -1) {
                keySize = 2048;
            }
            if (keySize < 512 || keySize > 8192 || keySize % 8 != 0) {
                throw new InvalidAlgorithmParameterException("RSA key size must be a multiple of 8 "
                        + "from 512 to 8192 bits: " + keySize);
            }
            p.keySize = keySize;
            p.rsaPublicExponent = exponent;
        }
    }

    @Override
    public KeyPair generateKeyPair() {
        if (params == null) {
            throw new IllegalStateException("Not initialized");
        }
        // Each key gets its own copy: the stored entry must not change when this generator is used again.
        KeyParams p = params.copy();
        p.creationDate = new Date();
        if (p.attestationChallenge != null && p.attestationChallenge.length > MAX_CHALLENGE_LENGTH) {
            throw new ProviderException("Failed to generate key pair.", new KeyStoreException(
                    "Attestation challenge too long: " + p.attestationChallenge.length
                            + " bytes (at most " + MAX_CHALLENGE_LENGTH + ")"));
        }
        try {
            // Unlike the device, the pair is made in ordinary JVM memory whatever the spec says
            // about user authentication, so nothing here later stops the private key from being
            // used without an authentication.
            KeyPair keyPair = "EC".equals(algorithm)
                    ? PlainKeys.generateEc(p.ecCurve)
                    : PlainKeys.generateRsa(p.keySize, p.rsaPublicExponent);
            Certificate[] chain;
            if (p.attestationChallenge != null) {
                chain = AttestationAuthority.get().attestedChain(keyPair, p, subject, serial, notBefore, notAfter);
            } else {
                chain = new Certificate[]{
                        AttestationAuthority.selfSigned(keyPair, p, subject, serial, notBefore, notAfter)};
            }
            // The entry lives only in this process's memory and replaces any entry under the same
            // alias, so unlike the device's key store, which keeps keys across app restarts,
            // stored keys are gone when the process ends.
            KeyStoreContents.put(p.alias, new KeyStoreContents.Entry(keyPair.getPrivate(), chain, p));
            return keyPair;
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Failed to generate key pair.", e);
        }
    }

    static String standardCurveName(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "p-224": case "secp224r1":
                return "secp224r1";
            case "p-256": case "secp256r1": case "prime256v1":
                return "secp256r1";
            case "p-384": case "secp384r1":
                return "secp384r1";
            case "p-521": case "secp521r1":
                return "secp521r1";
            default:
                return null;
        }
    }

    private static int curveSize(String curve) {
        switch (curve) {
            case "secp224r1": return 224;
            case "secp256r1": return 256;
            case "secp384r1": return 384;
            case "secp521r1": return 521;
            default: return -1;
        }
    }

    private static String curveForSize(int size) {
        switch (size) {
            case 224: return "secp224r1";
            case 256: return "secp256r1";
            case 384: return "secp384r1";
            case 521: return "secp521r1";
            default: return null;
        }
    }

}
