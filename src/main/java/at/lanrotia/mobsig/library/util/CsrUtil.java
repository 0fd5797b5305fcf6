package at.lanrotia.mobsig.library.util;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * PKCS#10 certification requests for key store keys.
 *
 * <p>The request info holds the subject, the public key (SubjectPublicKeyInfo as encoded by the
 * key) and an empty attribute set. It is signed with SHA-256: SHA256withRSA for RSA keys
 * (sha256WithRSAEncryption), SHA256withECDSA for EC keys (ecdsa-with-SHA256).</p>
 *
 * <p>For keys that need user authentication the signing is done in two parts:
 * {@link #prepareSignature(PrivateKey)} gives the Signature to unlock with the biometric prompt,
 * the caller then signs {@link #getDataToSign(PublicKey, String)} and puts the signature together
 * with {@link #getRequestInfo(PublicKey, String)} into the request (see ActivationHelper).</p>
 */
public final class CsrUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CsrUtil.class);

    private static final String KEY_ALGORITHM_RSA = "RSA";
    private static final String KEY_ALGORITHM_EC = "EC";
    private static final String KEY_ALGORITHM_ECDSA = "ECDSA";
    private static final String SHA256_WITH_RSA = "SHA256withRSA";
    private static final String SHA256_WITH_ECDSA = "SHA256withECDSA";

    private CsrUtil() {
    }

    /**
     * Builds and signs a complete request.
     *
     * @param privateKey the key to sign the request with
     * @param publicKey  the key to certify
     * @param subject    a distinguished name ("CN=x,O=y"), a bare common name, or empty for an
     *                   empty subject
     */
    public static PKCS10CertificationRequest generateCSR(PrivateKey privateKey, PublicKey publicKey, String subject)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        CertificationRequestInfo info = getRequestInfo(publicKey, subject);
        Signature signature = prepareSignature(privateKey);
        signature.update(info.getEncoded(ASN1Encoding.DER));
        byte[] sig = signature.sign();

        CertificationRequest request = new CertificationRequest(info,
                getSignatureAlgorithmIdentifier(privateKey.getAlgorithm()), new DERBitString(sig));
        return new PKCS10CertificationRequest(request);
    }

    /**
     * The unsigned part of the request.
     */
    public static CertificationRequestInfo getRequestInfo(PublicKey publicKey, String subject) {
        if (publicKey == null) {
            throw new IllegalArgumentException("public key must not be null");
        }
        SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        return new CertificationRequestInfo(toX500Name(subject), keyInfo, new DERSet());
    }

    /**
     * The DER encoding of the request info, the bytes the request signature covers.
     */
    public static byte[] getDataToSign(PublicKey publicKey, String subject) throws IOException {
        return getRequestInfo(publicKey, subject).getEncoded(ASN1Encoding.DER);
    }

    /**
     * A Signature (SHA-256 with the key's algorithm) initialised for signing with the key. With a
     * key store key that needs user authentication the Signature must be unlocked (biometric
     * prompt) before use.
     *
     * @throws InvalidKeyException also as KeyPermanentlyInvalidatedException when the key store
     *                             key was invalidated (e.g. new fingerprint enrolled)
     */
    public static Signature prepareSignature(PrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException("no private key");
        }
        Signature signature = Signature.getInstance(getSignatureAlgorithm(privateKey.getAlgorithm()));
        signature.initSign(privateKey);
        return signature;
    }

    private static String getSignatureAlgorithm(String keyAlgorithm) throws NoSuchAlgorithmException {
        if (KEY_ALGORITHM_RSA.equalsIgnoreCase(keyAlgorithm)) {
            return SHA256_WITH_RSA;
        }
        if (KEY_ALGORITHM_EC.equalsIgnoreCase(keyAlgorithm) || KEY_ALGORITHM_ECDSA.equalsIgnoreCase(keyAlgorithm)) {
            return SHA256_WITH_ECDSA;
        }
        LOGGER.error("unsupported key algorithm " + keyAlgorithm);
        throw new NoSuchAlgorithmException("unsupported key algorithm " + keyAlgorithm);
    }

    private static AlgorithmIdentifier getSignatureAlgorithmIdentifier(String keyAlgorithm)
            throws NoSuchAlgorithmException {
        if (KEY_ALGORITHM_RSA.equalsIgnoreCase(keyAlgorithm)) {
            return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        }
        if (KEY_ALGORITHM_EC.equalsIgnoreCase(keyAlgorithm) || KEY_ALGORITHM_ECDSA.equalsIgnoreCase(keyAlgorithm)) {
            return new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        }
        throw new NoSuchAlgorithmException("unsupported key algorithm " + keyAlgorithm);
    }

    /**
     * "CN=a,O=b" is parsed as a distinguished name, any other non-empty text becomes the common
     * name, and null or "" gives an empty name.
     */
    private static X500Name toX500Name(String subject) {
        if (subject == null || subject.trim().isEmpty()) {
            return new X500Name(new RDN[0]);
        }
        if (subject.contains("=")) {
            return new X500Name(BCStyle.INSTANCE, subject);
        }
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, subject).build();
    }
}
