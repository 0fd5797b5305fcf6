/*
 * Builds a PKCS#10 certificate signing request once biometric authentication finishes, then passes
 * it to the success callback. When authentication supplies a Signature, the request info is
 * DER-encoded and signed through that object, and the request is assembled by hand with the
 * identifier for the stored algorithm name. With no Signature, BouncyCastle's builder signs
 * directly with the key pair's private key. Any failure while building is wrapped in
 * CryptoException for the error callback, while authentication errors reach it unwrapped.
 */
package at.prilara.utils;

import at.prilara.common.exception.internal.CryptoException;
import at.prilara.utils.biometrics.BiometricCompatCallback;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CsrFingerprintCallback implements BiometricCompatCallback {
    private static final Logger log = LoggerFactory.getLogger(CsrFingerprintCallback.class);
    private final String subjectStr;
    private final KeyPair keyPair;
    private final String algorithm;
    private final KeyStoreService.GenerateCsrCallback callback;
    private final KeyStoreService.CallbackError error;

    CsrFingerprintCallback(String subjectStr, KeyPair keyPair, String algorithm, KeyStoreService.GenerateCsrCallback callback, KeyStoreService.CallbackError error) {
        this.subjectStr = subjectStr;
        this.keyPair = keyPair;
        this.algorithm = algorithm;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void onAuthenticated(Signature signature) {
        try {
            log.debug("onAuthenticated: " + signature);
            X500Name subject = new X500Name(subjectStr);
            if (signature != null) {
                // The info is built by hand so that the exact bytes signed below are the ones
                // embedded in the request; the attribute set is left empty.
                final CertificationRequestInfo info = new CertificationRequestInfo(subject, SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()), new DERSet());
                byte[] signatureOutput = sign(signature, info);
                // The declared algorithm comes from the algorithm name, not from the Signature, so
                // the name must describe the algorithm the Signature was initialised with or the
                // request's stated algorithm will not fit its signature bytes.
                PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                        new CertificationRequest(info,
                                new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm),
                                new DERBitString(signatureOutput)));
                callback.success(csr);
            } else {
                // Without an authenticated Signature the private key is used directly, and the
                // field algorithm is ignored in favour of the choice made by getContentSigner.
                JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                        subject, keyPair.getPublic());
                final ContentSigner contentSigner = getContentSigner(keyPair);
                PKCS10CertificationRequest csr = builder.build(contentSigner);
                callback.success(csr);
            }
        } catch (Throwable e) {
            log.error("onAuthenticated: error", e);
            error.error(new CryptoException(e));
        }
    }

    /**
     * The Signature must already be initialised for signing, otherwise update throws
     * SignatureException; the input is the DER encoding of the request info, as PKCS#10 requires.
     */
    private byte[] sign(Signature cryptoObjectSignature, CertificationRequestInfo info) throws IOException, SignatureException {
        byte[] signatureInput = info.getEncoded(ASN1Encoding.DER);
        cryptoObjectSignature.update(signatureInput);
        return cryptoObjectSignature.sign();
    }

    private ContentSigner getContentSigner(KeyPair keyPair) throws OperatorCreationException {
        // EC public keys get SHA256withECDSA; every other key type, RSA or not, gets
        // SHA256withRSA.
        if (keyPair.getPublic() instanceof ECPublicKey) {
            return new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate());
        } else {
            return new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Authentication errors are forwarded as they are, without the CryptoException wrapping
        // used in onAuthenticated.
        error.error(throwable);
    }


}
