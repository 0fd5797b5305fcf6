package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.QRStatus;

/**
 * Listener of {@link SendQrCodeTask}: called on the UI thread when the task has finished.
 */
public interface SendQrCodeTaskListener {
    /**
     * @param response outcome of the QR code submission
     */
    void handleQrResponse(QRStatus response);
}
