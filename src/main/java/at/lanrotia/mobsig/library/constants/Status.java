package at.lanrotia.mobsig.library.constants;

/**
 * Outcome of a request to the signature server as seen by the library.
 */
public enum Status {
    OK,
    FAILURE,
    NETWORK_ERROR,
    ERROR_WITH_USER_MESSAGE,
    PIN_REQUIRED
}
