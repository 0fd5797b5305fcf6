package at.prilara.utils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage;
import com.nimbusds.jose.crypto.impl.ECDSA;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWSSigner on top of a java.security.Signature that the biometric prompt has already unlocked
 * and initialised for signing. The private key itself never leaves the key store. EC signatures
 * come out of the Signature DER encoded and are transcoded to the R || S form JWS requires; RSA
 * signatures are used as they are.
 */
class FingerprintCallbackJwsSigner implements JWSSigner {
    private static final Logger log = LoggerFactory.getLogger(FingerprintCallbackJwsSigner.class);

    private final Signature signature;
    private final JWSAlgorithm jwsAlgorithm;
    private final JCAContext jcaContext = new JCAContext();

    FingerprintCallbackJwsSigner(Signature signature, JWSAlgorithm jwsAlgorithm) {
        this.signature = signature;
        this.jwsAlgorithm = jwsAlgorithm;
    }

    @Override
    public Base64URL sign(JWSHeader header, byte[] signingInput) throws JOSEException {
        // The header must name the algorithm the unlocked Signature was made for.
        if (!jwsAlgorithm.equals(header.getAlgorithm())) {
            throw new JOSEException(AlgorithmSupportMessage.unsupportedJWSAlgorithm(
                    header.getAlgorithm(), supportedJWSAlgorithms()));
        }
        if (signature == null) {
            throw new JOSEException("No unlocked signature available");
        }

        final byte[] signatureBytes;
        try {
            signature.update(signingInput);
            signatureBytes = signature.sign();
        } catch (SignatureException e) {
            log.error("sign: error", e);
            throw new JOSEException("Signing failed: " + e.getMessage(), e);
        }

        if (JWSAlgorithm.Family.EC.contains(jwsAlgorithm)) {
            int concatLength = ECDSA.getSignatureByteArrayLength(jwsAlgorithm);
            return Base64URL.encode(ECDSA.transcodeSignatureToConcat(signatureBytes, concatLength));
        }
        return Base64URL.encode(signatureBytes);
    }

    @Override
    public Set<JWSAlgorithm> supportedJWSAlgorithms() {
        return Collections.singleton(jwsAlgorithm);
    }

    @Override
    public JCAContext getJCAContext() {
        return jcaContext;
    }
}
