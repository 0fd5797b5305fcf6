package at.prilara.utils;

import at.prilara.common.exception.internal.SignatureVerificationException;

import com.nimbusds.jose.JWSObject;

/**
 * NullSignature Verifier: ATTENTION, does not really verify signatures.
 */
public class NullSignatureVerifier implements JwtSignatureVerifier {

    /**
     * Never throws, so every JWS passes, whatever the purpose or signature.
     */
    @Override
    public void verify(String keyFilePurpose, JWSObject jws) throws SignatureVerificationException {
        // do nothing, all signatures are accepted
    }
}
