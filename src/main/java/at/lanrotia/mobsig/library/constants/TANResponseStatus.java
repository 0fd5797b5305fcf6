package at.lanrotia.mobsig.library.constants;

/**
 * Outcome of a TAN / signature request. OTHER means the server answered with a response code
 * that the caller has to evaluate.
 */
public enum TANResponseStatus {
    OK,
    OTHER,
    USER_MESSAGE,
    NETWORK_ERROR,
    KEY_DELETED,
    FATAL
}
