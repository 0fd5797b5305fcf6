package at.lanrotia.mobsig.library.jws;

/**
 * JOSE "alg" values known to the library. The JSON names ("RSA-OAEP", "ECDH-ES", ...) are mapped
 * in {@link JoseHeader}; unknown stands for a value that was not recognised.
 */
public enum JoseAlg {
    unknown,
    RS256,
    RS512,
    PS256,
    PS512,
    ES256,
    ES512,
    RSA1_5,
    RSA_OAEP,
    RSA_OAEP_256,
    ECDH_ES
}
