package at.lanrotia.mobsig.library.util;

/**
 * Receives the QR code content typed in by hand in test mode instead of scanning it.
 */
public interface TestModeQRInputCallback {
    /**
     * @param qrcodeContent the entered QR code content
     */
    void onTestModeQRSucceeded(String qrcodeContent);

    void onTestModeQRError();
}
