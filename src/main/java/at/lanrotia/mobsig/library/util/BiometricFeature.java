package at.lanrotia.mobsig.library.util;

/**
 * Biometric hardware the device offers, as detected by {@link ATBiometricManager}.
 */
public enum BiometricFeature {
    FINGERPRINT,
    FACE_UNLOCK,
    IRIS_SCAN,
    UNKNOWN
}
