package at.lanrotia.mobsig.library.constants;

/**
 * Outcome of submitting a scanned QR code.
 */
public enum QRStatus {
    OK,
    WRONG_QR_CODE,
    NETWORK_ERROR,
    FAILURE
}
