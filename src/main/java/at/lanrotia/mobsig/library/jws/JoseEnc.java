package at.lanrotia.mobsig.library.jws;

/**
 * JOSE "enc" values known to the library. The JSON names ("A128CBC-HS256", ...) are mapped in
 * {@link JoseHeader}.
 */
public enum JoseEnc {
    A128GCM,
    A256GCM,
    A128CBC_HS256,
    A256CBC_HS512
}
