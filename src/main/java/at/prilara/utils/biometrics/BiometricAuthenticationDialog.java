/*
 * Shows an AndroidX BiometricPrompt that unlocks a signing operation and reports the outcome
 * through BiometricCompatCallback. launchSupportedDialog takes a legacy path up to API 28 or an
 * API 30+ path. Both wrap the constructor's Signature in a CryptoObject and share
 * getBiometricPrompt, whose success handler returns the signature from that CryptoObject. API 29
 * goes through launchSupportedDialogAPI29 instead: it takes the private key directly and either
 * builds its own signature for the prompt or initializes the stored one only after the user has
 * authenticated. The prompt setup follows authSelection and the lock-screen strength check, and
 * every callback invocation happens on a newly started thread.
 */
package at.prilara.utils.biometrics;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import at.prilara.checklib.AuthChecks;
import at.prilara.common.AuthSelection;
import at.prilara.common.exception.detail.BiometricLockoutException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.UnsupportedAuthenticationSelectionException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.oegvat.R;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the prompt texts and signing state; each launch method builds a fresh PromptInfo and
 * BiometricPrompt from them.
 */
public class BiometricAuthenticationDialog {
    private final static Logger log = LoggerFactory.getLogger(BiometricAuthenticationDialog.class);
    private final CharSequence titleFingerprint;
    /**
     * Shown as the subtitle, not as a title; null leaves the subtitle unset, as does a null
     * detailText for the description.
     */
    private final CharSequence titleExtendedBiometrics;
    private final CharSequence detailText;
    /**
     * Wrapped as the CryptoObject in the legacy and API 30 paths. In API 29's PIN-capable path it
     * is initialized with the key only after authentication, and if it is null there, null is
     * reported as the result.
     */
    private final Signature signature;
    private final BiometricCompatCallback callback;
    /**
     * Every prompt casts this to FragmentActivity, so a plain Activity fails with
     * ClassCastException once the UI-thread block runs.
     */
    private final Activity activity;
    private final AuthSelection authSelection;

    public BiometricAuthenticationDialog(CharSequence titleFingerprint, CharSequence titleExtendedBiometrics, CharSequence detailText, Signature signature, BiometricCompatCallback callback, Activity activity, AuthSelection authSelection) {
        this.titleFingerprint = titleFingerprint;
        this.titleExtendedBiometrics = titleExtendedBiometrics;
        this.detailText = detailText;
        this.signature = signature;
        this.callback = callback;
        this.activity = activity;
        this.authSelection = authSelection;
    }

    public void launchSupportedDialog() {
        log.debug("launchSupportedDialog");

        // API 28 and below take the legacy path and API 30 and above the authenticator path. On
        // API 29 neither branch runs and this call does nothing; that level is served by
        // launchSupportedDialogAPI29.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            launchBiometricPromptAPILegacy();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            launchBiometricPromptAPI30();
        }
    }

    /**
     * Entry point for API 29, where the prompt needs the private key rather than only the stored
     * Signature.
     */
    public void launchSupportedDialogAPI29(PrivateKey privateKey) {
        log.debug("launchSupportedDialogAPI29");

        launchBiometricPromptAPI29(privateKey);
    }

    private void launchBiometricPromptAPILegacy() {
        // Binding the stored signature means the success handler in getBiometricPrompt hands back
        // the signature from this CryptoObject.
        final BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(signature);

        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        final var context = activity.getApplicationContext();

        // authSelection is not consulted here. Without device credentials a negative button text
        // is mandatory, and PromptInfo.Builder.build throws otherwise.
        promptInfoBuilder.setTitle(titleFingerprint)
                .setNegativeButtonText(context.getText(R.string.dialog_binding_create_cancel));

        if (titleExtendedBiometrics != null) {
            promptInfoBuilder.setSubtitle(titleExtendedBiometrics);
        }
        if (detailText != null) {
            promptInfoBuilder.setDescription(detailText);
        }

        var promptInfo = promptInfoBuilder.build();
        // The prompt is created and shown on the UI thread, while the PromptInfo is built
        // beforehand on the caller's thread.
        activity.runOnUiThread(() -> {
            var biometricPrompt = getBiometricPrompt();
            biometricPrompt.authenticate(promptInfo, crypto);
        });
    }

    /**
     * Configures the prompt from authSelection. For biometry only, the privateKey creates a fresh
     * signature bound to the prompt; for PIN or biometry, it initializes the stored signature
     * after success.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    void launchBiometricPromptAPI29(PrivateKey privateKey) {
        final BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();

        // Requires an explicit confirmation tap after passive biometrics such as face before
        // success is reported.
        promptInfoBuilder.setTitle(titleFingerprint)
                .setConfirmationRequired(true);

        if (titleExtendedBiometrics != null) {
            promptInfoBuilder.setSubtitle(titleExtendedBiometrics);
        }
        if (detailText != null) {
            promptInfoBuilder.setDescription(detailText);
        }


        boolean tmpIsUsingCryptoObject = false; /* dummy init for final */
        final var context = activity.getApplicationContext();
        // Only this branch binds a CryptoObject. Because the authenticators are restricted to
        // strong biometrics, a negative button is required.
        if (authSelection == AuthSelection.ONLY_BIOMETRY) {
            promptInfoBuilder
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setNegativeButtonText(context.getText(R.string.dialog_binding_create_cancel));
            tmpIsUsingCryptoObject = true;

        } else if (authSelection == AuthSelection.ONLY_PIN) {
            log.warn("Android Version does not support only PIN");
            // The error is reported asynchronously and the prompt is never shown; the return keeps
            // the UI-thread block from running.
            new Thread(() -> {
                callback.onError(new UnsupportedAuthenticationSelectionException("Android Version does not support only PIN"));
            }).start();
            return;
        } else if (authSelection == AuthSelection.BIOMETRY_AND_PIN) {
            // A null complexity result counts as insufficient, since only Boolean.TRUE passes.
            if (Boolean.TRUE.equals(AuthChecks.isLockComplexitySufficient(context))) {
                // When device credentials are allowed, the library rejects a negative button, so
                // none is set in this branch.
                promptInfoBuilder.setDeviceCredentialAllowed(true);
            } else {
                // if the phone is not sufficiently secured, allow biometry only!
                promptInfoBuilder.setDeviceCredentialAllowed(false);
                promptInfoBuilder.setNegativeButtonText(context.getText(R.string.fingerprint_cancel));

            }
            // No CryptoObject: the prompt only gates access, and signing is set up in the success
            // handler.
            tmpIsUsingCryptoObject = false;
        }

        final boolean useCryptoObject = tmpIsUsingCryptoObject; /* for final */

        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

        activity.runOnUiThread(() -> {
            // The callback closes over useCryptoObject and privateKey, so its handling depends on
            // the branch chosen above.
            BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            try {
                                log.info("Authentication succeeded");
                                Signature resultObj;
                                // Crypto path: the signature comes back from the authenticated
                                // CryptoObject, and a missing object or signature is reported as a
                                // CryptoException.
                                if (useCryptoObject) {
                                    if (result.getCryptoObject() == null) {
                                        throw new CryptoException("Error on sign: CryptoObject is null");
                                    }
                                    if (result.getCryptoObject().getSignature() == null) {
                                        throw new CryptoException("Error on sign: CryptoObject.Signature is null");
                                    }
                                    resultObj = result.getCryptoObject().getSignature();
                                } else {
                                    // Non-crypto path: the stored signature is initialized with
                                    // privateKey only now. A null key throws
                                    // KeyPermanentlyInvalidatedException, a subclass of
                                    // InvalidKeyException, so it lands in the catch below.
                                    if (signature != null) {
                                        if (privateKey != null) {
                                            signature.initSign(privateKey);
                                        } else {
                                            throw new KeyPermanentlyInvalidatedException("Key not longer usable.");
                                        }
                                    }
                                    resultObj = signature;
                                }

                                // The result is delivered on a new thread rather than on the
                                // thread that runs the prompt callback.
                                new Thread(() -> callback.onAuthenticated(resultObj)).start();
                            } catch (CryptoException | InvalidKeyException e) {
                                log.error("Error on sign", e);
                                new Thread(() -> callback.onError(e)).start();
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // A rejected attempt is not terminal; the prompt stays open, so only
                            // terminal errors reach the callback.
                            log.warn("Authentication failed");
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            log.error("Authentication Error: " + errorCode + ", " + errString);
                            // The error code is translated into a typed exception by mapErrorCode
                            // before delivery.
                            new Thread(() -> callback.onError(mapErrorCode(errorCode, errString))).start();
                        }
                    });


            // Example: an ECKey yields SHA256withECDSA, and any other key, such as an RSA key,
            // yields SHA256withRSA.
            if (useCryptoObject) {
                String signatureAlgorithm;
                if (privateKey instanceof ECKey) {
                    signatureAlgorithm = "SHA256withECDSA";
                } else {
                    signatureAlgorithm = "SHA256withRSA";
                }
                // This local signature shadows the field, so the field plays no part in the crypto
                // path.
                Signature signature;
                try {
                    signature = Signature.getInstance(signatureAlgorithm);
                    signature.initSign(privateKey);

                } catch (NoSuchAlgorithmException e) {
                    log.error("Error on sign", e);
                    new Thread(() -> callback.onError(new CryptoException(e))).start();
                    return;
                } catch (InvalidKeyException e) {
                    log.error("Error on sign", e);
                    new Thread(() -> callback.onError(e)).start();
                    return;
                }

                final BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(signature);
                biometricPrompt.authenticate(promptInfo, crypto);
            } else {
                biometricPrompt.authenticate(promptInfo);
            }
        });
    }

    /**
     * The stored signature is always bound as a CryptoObject, and setAllowedAuthenticators picks
     * strong biometrics, device credential, or both.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void launchBiometricPromptAPI30() {
        BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(signature);
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();

        promptInfoBuilder.setTitle(titleFingerprint)
                .setConfirmationRequired(true);

        if (titleExtendedBiometrics != null) {
            promptInfoBuilder.setSubtitle(titleExtendedBiometrics);
        }
        if (detailText != null) {
            promptInfoBuilder.setDescription(detailText);
        }

        final var context = activity.getApplicationContext();
        // Example: ONLY_BIOMETRY gives BIOMETRIC_STRONG with a cancel button, and BIOMETRY_AND_PIN
        // on a weakly secured device falls back to that same setting.
        if (authSelection == AuthSelection.ONLY_BIOMETRY) {
            promptInfoBuilder
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setNegativeButtonText(context.getText(R.string.fingerprint_cancel));
        } else if (authSelection == AuthSelection.ONLY_PIN) {
            // ONLY_PIN requires sufficient lock complexity. Otherwise the prompt is never shown,
            // and the callback receives the weak-PIN message as an
            // UnsupportedAuthenticationSelectionException.
            if (Boolean.TRUE.equals(AuthChecks.isLockComplexitySufficient(context))) {
                promptInfoBuilder.setAllowedAuthenticators(DEVICE_CREDENTIAL);
            } else {
                log.error("launchBiometricPromptAPI30 error: " + context.getString(R.string.pin_too_weak_error));
                new Thread(() -> {
                    callback.onError(new UnsupportedAuthenticationSelectionException(context.getString(R.string.pin_too_weak_error)));
                }).start();
                return;
            }
        } else if (authSelection == AuthSelection.BIOMETRY_AND_PIN) {
            if (Boolean.TRUE.equals(AuthChecks.isLockComplexitySufficient(context))) {
                // The bitwise OR lets the user choose either strong biometrics or the device
                // credential, and no negative button may be set for this combination.
                promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
            } else {
                // if the phone is not sufficiently secured, allow biometry only!
                promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG)
                        .setNegativeButtonText(context.getText(R.string.fingerprint_cancel));
            }
        }

        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();
        activity.runOnUiThread(() -> {
            var biometricPrompt = getBiometricPrompt();
            biometricPrompt.authenticate(promptInfo, crypto);
        });
    }

    /**
     * Shared by the legacy and API 30 paths, which always pass a CryptoObject. Success therefore
     * requires the result's CryptoObject and its signature, and a CryptoException is reported
     * otherwise. Must be called on the UI thread.
     */
    private BiometricPrompt getBiometricPrompt() {

        return new BiometricPrompt((FragmentActivity) activity,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        try {
                            log.info("Authentication succeeded");
                            if (result.getCryptoObject() == null) {
                                throw new CryptoException("Error on sign: CryptoObject is null");
                            }
                            var resultObj = result.getCryptoObject().getSignature();
                            if (resultObj == null) {
                                throw new CryptoException("Error on sign: CryptoObject.Signature is null");
                            }
                            new Thread(() -> callback.onAuthenticated(resultObj)).start();
                        } catch (CryptoException e) {
                            log.error("Error on sign", e);
                            new Thread(() -> callback.onError(e)).start();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A rejected attempt is only logged; the prompt stays open for another
                        // try.
                        log.error("Authentication failed");
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        log.error("Authentication Error: " + errorCode + ", " + errString);
                        new Thread(() -> callback.onError(mapErrorCode(errorCode, errString))).start();
                    }
                });
    }

    /**
     * Wraps a plain Throwable that carries the code and text as the cause of a typed exception;
     * codes with no mapping return that plain Throwable itself. Example: ERROR_NEGATIVE_BUTTON
     * yields a UserCancellationException whose cause reads "Authentication Error: <code>, <text>".
     */
    private Throwable mapErrorCode(int errorCode, CharSequence errString) {
        var resultingException = new Throwable("Authentication Error: " + errorCode + ", " + errString);
        switch (errorCode) {
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                resultingException = new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.BIOMETRIC_HARDWARE_UNAVAILABLE, resultingException);
                break;
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                resultingException = new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_HARDWARE, resultingException);
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                resultingException = new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_ENROLLED, resultingException);
                break;
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                resultingException = new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_PIN_SET, resultingException);
                break;
            // Pressing the negative button counts as a user cancellation, the same as dismissing
            // the prompt.
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                resultingException = new UserCancellationException(resultingException);
                break;
            // Temporary and permanent lockout are not distinguished.
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
            case BiometricPrompt.ERROR_LOCKOUT:
                resultingException = new BiometricLockoutException(resultingException);
                break;
            // These codes reach the caller as the plain Throwable built above.
            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_VENDOR:
            case BiometricPrompt.ERROR_TIMEOUT:
            case BiometricPrompt.ERROR_UNABLE_TO_PROCESS:
            case BiometricPrompt.ERROR_NO_SPACE:
            default:
                //do nothing
                break;
        }
        return resultingException;
    }

}
