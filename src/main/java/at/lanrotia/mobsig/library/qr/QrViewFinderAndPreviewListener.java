package at.lanrotia.mobsig.library.qr;

/**
 * Receives the results of the QR code scanner view {@link QrViewFinderAndPreview}.
 */
public interface QrViewFinderAndPreviewListener {
    /**
     * @param rawResult the text decoded from the QR code
     */
    void onQrViewResult(String rawResult);

    void onQrViewException(Exception e);

    void onQrViewRuntimeException(RuntimeException e);
}
