/*
 * Adapts the framework BiometricPrompt from android.hardware.biometrics, not the AndroidX one, to
 * a small Callback. Success passes the AuthenticationResult through unchanged, and each terminal
 * error code becomes a typed exception. Codes without a mapping become an UnexpectedErrorException
 * carrying the message and code, and rejected attempts are ignored. isBiometricAuthAvailable lets
 * a caller check the injected BiometricManager before showing a prompt. Callbacks are invoked
 * directly on the thread that delivers the prompt's events.
 */
package at.prilara.utils.biometrics;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import at.prilara.common.exception.detail.BiometricLockoutException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;

/**
 * Helper for handling the results of a {@link android.hardware.biometrics.BiometricPrompt}.
 */
public class BiometricUiHelper extends BiometricPrompt.AuthenticationCallback {

    /**
     * Receives the success result and every terminal error, but not rejected attempts.
     */
    private final Callback mCallback;
    private final BiometricManager mBiometricManager;

    /**
     * A null manager is accepted and makes isBiometricAuthAvailable return false.
     */
    BiometricUiHelper(BiometricManager biometricManager, Callback callback) {
        mBiometricManager = biometricManager;
        mCallback = callback;
    }

    /**
     * Checks whether biometric authentication can be used on this device.
     *
     * @return Whether a biometric manager is present and reports that authentication is possible.
     */
    boolean isBiometricAuthAvailable() {
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, counts
        // as unavailable.
        return mBiometricManager != null &&
                mBiometricManager.canAuthenticate() ==
                        BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Only the default branch keeps the error text; the other exceptions carry no cause or
        // message from the prompt.
        switch (errMsgId) {
            case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                mCallback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.BIOMETRIC_HARDWARE_UNAVAILABLE));
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                mCallback.onError(new UserCancellationException());
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                mCallback.onError(new BiometricLockoutException());
                break;
            // A missing device credential is reported with the same NO_BIOMETRIC_ENROLLED reason
            // as missing biometrics.
            case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL: // fallthrough
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                mCallback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_ENROLLED));
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
                mCallback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_HARDWARE));
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
            case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
            case BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS:
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
            case BiometricPrompt.BIOMETRIC_ERROR_VENDOR:
            default:
                mCallback.onError(new UnexpectedErrorException("Error message: " + errString +
                        ", Error message id: " + errMsgId));
                break;
        }
    }

    /**
     * A rejected attempt is not terminal; the prompt keeps listening, so nothing is reported.
     */
    @Override
    public void onAuthenticationFailed() {
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // The caller receives the raw result and extracts any CryptoObject itself.
        mCallback.onAuthenticated(result);
    }

    /**
     * Callback interface for the outcome of a biometric authentication.
     */
    public interface Callback {

        /**
         * Called when a biometric is recognized.
         */
        void onAuthenticated(BiometricPrompt.AuthenticationResult result);

        /**
         * Called when the authentication ends with an error.
         */
        void onError(Throwable exception);
    }
}
