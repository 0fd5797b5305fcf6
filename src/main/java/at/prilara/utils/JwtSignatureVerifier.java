package at.prilara.utils;

import at.prilara.common.exception.internal.SignatureVerificationException;

import com.nimbusds.jose.JWSObject;

/**
 * Verifies signatures on JSON Web Tokens.
 */
public interface JwtSignatureVerifier {
    /**
     * Verifies the signature for a specific JWT.
     *
     * @param keyFilePurpose This is an identifier for the key used to verify the signature. It is usually the intended purpose of the key.
     * @param jws The JWT that contains the signature together with the signed payload.
     * @throws SignatureVerificationException if signature is not ok.
     */
    void verify(String keyFilePurpose, JWSObject jws) throws SignatureVerificationException;
}
