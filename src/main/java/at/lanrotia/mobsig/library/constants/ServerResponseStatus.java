package at.lanrotia.mobsig.library.constants;

/**
 * Transport level outcome of a server call.
 */
public enum ServerResponseStatus {
    OK,
    NETWORK_ERROR,
    INVALID_SIGNATURE
}
