/*
 * Receives the outcome of fingerprint authentication: the CryptoObject on success, or a cancel
 * notice.
 */
package at.lanrotia.mobsig.library.used;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintCallback {
    void fingerprintSuccessful(FingerprintManager.CryptoObject cryptoObject);
    void fingerprintCanceled();
}
