package at.lanrotia.mobsig.library.util;

/**
 * Algorithm family of a key (JWK "kty").
 */
public enum KeyType {
    RSA,
    EC
}
