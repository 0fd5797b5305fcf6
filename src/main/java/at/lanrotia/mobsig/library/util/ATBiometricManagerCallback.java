package at.lanrotia.mobsig.library.util;

import java.security.Signature;

/**
 * Receives the outcome of a biometric authentication run by {@link ATBiometricManager}.
 */
public interface ATBiometricManagerCallback {
    /**
     * @param sig the signature object unlocked by the authentication
     */
    void onATBiometricManagerSucceeded(Signature sig);

    /**
     * @param errCode why the authentication did not succeed
     * @param errString text describing the error
     */
    void onATBiometricManagerError(ATBiometricError errCode, String errString);
}
