/*
 * Receives the result of a requested QR scan: scanned text or failure.
 */
package at.prilara.oegvat.openid;

public interface QrCallback {
    void resumeQrAuth(String qrCodeResult);
    void error(Throwable throwable);
}
