package at.lanrotia.mobsig.library.util;

/**
 * Reasons a biometric authentication run by {@link ATBiometricManager} did not produce a
 * signature.
 */
public enum ATBiometricError {
    NEGATIVE_BUTTON,
    CANCELED,
    USER_CANCELED,
    TIMEOUT,
    FAILED,
    KEY_INVALIDATED,
    OTHER_ERROR
}
