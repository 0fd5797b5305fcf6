// Stand-in for the Android key store (the device part Robolectric doesn't give): the certificates
// of keys, self-signed or attested by a local stand-in of the device's attestation CA.
package at.prilara.stubs.keystore;

import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

/**
 * Makes the certificates of generated key pairs.
 *
 * <p>Without an attestation challenge the key gets one self-signed certificate (subject, serial
 * number and validity from the spec), as on the device. With a challenge the chain is
 * leaf + intermediate + root: the leaf, signed by the intermediate, holds the key, the spec's
 * subject, serial number and validity, and the key attestation extension ({@link KeyDescription});
 * the intermediate plays the device's TEE attestation key, the root the attestation root. Both CA
 * keys are EC P-256, made once per process; they are not Google's, so a verifier that pins
 * Google's roots will reject the chain.
 */
final class AttestationAuthority {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile AttestationAuthority instance;

    private final KeyPair rootKeys;
    private final X509Certificate root;
    private final KeyPair intermediateKeys;
    private final X509Certificate intermediate;

    private AttestationAuthority() throws GeneralSecurityException {
        Date notBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        Date notAfter = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365L * 25));

        rootKeys = PlainKeys.generateEc("secp256r1");
        X500Name rootName = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.SERIALNUMBER, hexSerial())
                .addRDN(BCStyle.CN, "Stand-in Android Key Attestation Root")
                .addRDN(BCStyle.O, "Stand-in (not Google)")
                .build();
        root = sign(ca(rootName, rootName, rootKeys.getPublic(), notBefore, notAfter, -1),
                rootKeys.getPrivate());

        intermediateKeys = PlainKeys.generateEc("secp256r1");
        X500Name intermediateName = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.SERIALNUMBER, hexSerial())
                .addRDN(BCStyle.T, "TEE")
                .addRDN(BCStyle.CN, "Stand-in Android Keystore TEE Attestation Intermediate")
                .addRDN(BCStyle.O, "Stand-in (not Google)")
                .build();
        intermediate = sign(ca(rootName, intermediateName, intermediateKeys.getPublic(), notBefore, notAfter, 0),
                rootKeys.getPrivate());
    }

    static AttestationAuthority get() {
        AttestationAuthority result = instance;
        if (result == null) {
            synchronized (AttestationAuthority.class) {
                result = instance;
                if (result == null) {
                    try {
                        result = new AttestationAuthority();
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException("stand-in attestation CA", e);
                    }
                    instance = result;
                }
            }
        }
        return result;
    }

    X509Certificate intermediateCertificate() {
        return intermediate;
    }

    /** The self-signed certificate of a key pair generated without attestation challenge. */
    static X509Certificate selfSigned(KeyPair keyPair, KeyParams params, X500Principal subject,
                                      BigInteger serial, Date notBefore, Date notAfter)
            throws GeneralSecurityException {
        X500Name name = X500Name.getInstance(subject.getEncoded());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                name, serial, notBefore, notAfter, name, keyPair.getPublic());
        addKeyUsage(builder, params);
        return sign(builder, keyPair.getPrivate());
    }

    /** Leaf (with the attestation extension holding the challenge), intermediate, root. */
    X509Certificate[] attestedChain(KeyPair keyPair, KeyParams params, X500Principal subject,
                                    BigInteger serial, Date notBefore, Date notAfter)
            throws GeneralSecurityException {
        X500Name issuer = X500Name.getInstance(intermediate.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer, serial, notBefore, notAfter, X500Name.getInstance(subject.getEncoded()),
                keyPair.getPublic());
        addKeyUsage(builder, params);
        ASN1Sequence keyDescription = KeyDescription.build(params.attestationChallenge, StandInDevice.get());
        try {
            builder.addExtension(KeyDescription.OID, false, keyDescription);
        } catch (CertIOException e) {
            throw new GeneralSecurityException(e);
        }
        X509Certificate leaf = sign(builder, intermediateKeys.getPrivate());
        return new X509Certificate[]{leaf, intermediate, root};
    }

    private static X509v3CertificateBuilder ca(X500Name issuer, X500Name subject, PublicKey key,
                                               Date notBefore, Date notAfter, int pathLength)
            throws GeneralSecurityException {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer, new BigInteger(64, RANDOM).abs().add(BigInteger.ONE), notBefore, notAfter, subject, key);
        try {
            builder.addExtension(Extension.basicConstraints, true,
                    pathLength < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLength));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } catch (CertIOException e) {
            throw new GeneralSecurityException(e);
        }
        return builder;
    }

    /** KeyUsage of a key's own certificate, from its purposes, as KeyMint sets it. */
    private static void addKeyUsage(X509v3CertificateBuilder builder, KeyParams params)
            throws GeneralSecurityException {
        int usage = 0;
        if ((params.purposes & KeyProperties.PURPOSE_SIGN) != 0) {
            usage |= KeyUsage.digitalSignature;
        }
        if ((params.purposes & (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) != 0
                && KeyProperties.KEY_ALGORITHM_RSA.equalsIgnoreCase(params.algorithm)) {
            usage |= KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
        }
        if ((params.purposes & KeyProperties.PURPOSE_AGREE_KEY) != 0) {
            usage |= KeyUsage.keyAgreement;
        }
        if (usage == 0) {
            return;
        }
        try {
            builder.addExtension(Extension.keyUsage, false, new KeyUsage(usage));
        } catch (CertIOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey signer)
            throws GeneralSecurityException {
        String algorithm = signer instanceof ECKey ? "SHA256withECDSA" : "SHA256withRSA";
        try {
            return new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(signer)));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static String hexSerial() {
        return new BigInteger(128, RANDOM).toString(16);
    }
}
