/*
 * Runs a signing confirmation through one of three interfaces and reports the result through
 * ATBiometricManagerCallback. The constructor picks the mode: test mode comes from preferences,
 * and otherwise checkCapabilities chooses either the androidx BiometricPrompt or a
 * FingerprintManager-based dialog. init must then build that prompt or dialog, and execute hands
 * it a Signature. On success the Signature goes to onATBiometricManagerSucceeded, and errors after
 * the interface is shown go to onATBiometricManagerError. Fingerprint dialog results come back
 * through the FingerprintCallback methods this class implements.
 */
package at.lanrotia.mobsig.library.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.fragments.FingerprintSignatureDialog;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import java.security.KeyStoreException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATBiometricManager implements FingerprintCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ATBiometricManager.class);

    /**
     * Decides which interface execute uses; testmode uses no sensor at all and confirms with a
     * plain two-button dialog.
     */
    private enum BiometricPromtType {
        biometric, fingerprint, testmode;
    };

    /**
     * This default is always replaced in the constructor, either by testmode or by the result of
     * checkCapabilities.
     */
    private BiometricPromtType m_type = BiometricPromtType.biometric;
    /**
     * Cast to FragmentActivity on the biometric and fingerprint paths, so it must be one there.
     */
    private Context m_context;
    private ATBiometricManagerCallback m_callback;
    private BiometricPrompt m_biometricPrompt;
    private String m_title;
    private String m_subtitle;
    private String m_description;
    private String m_negativeButtonText;
    private FingerprintSignatureDialog m_fingerprintDialog;

    public ATBiometricManager(Context context, ATBiometricManagerCallback callback){
        m_context = context;
        m_callback = callback;
        m_biometricPrompt = null;
        m_title = "Unterschreiben und abschicken";
        m_subtitle = null;
        m_description = "";
        m_negativeButtonText = "";
        m_fingerprintDialog = null;

        // Test mode skips capability detection, so the signing flow also runs on devices without
        // biometric hardware.
        boolean testMode = PreferenceData.getTestMode(context);
        if(testMode)
        {
            m_type = BiometricPromtType.testmode;
            return;
        }

        checkCapabilities();
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public void setSubTitle(String subtitle)
    {
        m_subtitle = subtitle;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public void setNegativeButtonText(String negativeButtonText)
    {
        m_negativeButtonText = negativeButtonText;
    }

    /**
     * Static, and independent of m_type. Features are ranked iris, then face, then fingerprint: a
     * device declaring both face and fingerprint reports FACE_UNLOCK. Any exception is logged and
     * reported as UNKNOWN.
     */
    public static BiometricFeature getBiometricFeature(Context context)
    {
        try {
            PackageManager packageManager = context.getPackageManager();
            if(packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS) ||
                    packageManager.hasSystemFeature("com.samsung.android.camera.iris"))
            {
                return BiometricFeature.IRIS_SCAN;
            }
            if(packageManager.hasSystemFeature(PackageManager.FEATURE_FACE))
            {
                return BiometricFeature.FACE_UNLOCK;
            }
            if(packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
            {
                return BiometricFeature.FINGERPRINT;
            }
            return BiometricFeature.UNKNOWN;
        } catch (Exception ex) {
            LOGGER.debug("getBiometricFeature exception", ex);
        }
        return BiometricFeature.UNKNOWN;
    }

    /**
     * From API 29, a device with iris or face hardware and an available BiometricManager gets
     * BiometricPrompt. Otherwise a non-null FingerprintManager selects the fingerprint dialog, and
     * if that service is missing the type falls back to biometric.
     */
    public void checkCapabilities()
    {
        PackageManager packageManager = m_context.getPackageManager();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.hardware.biometrics.BiometricManager biometricManager = m_context.getSystemService(android.hardware.biometrics.BiometricManager.class);
            if (biometricManager != null) {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS) ||
                        packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) ||
                        packageManager.hasSystemFeature("com.samsung.android.camera.iris")) {
                    m_type = BiometricPromtType.biometric;
                    return;
                }
            }
        }

        FingerprintManager fingerprintManager = m_context.getSystemService(FingerprintManager.class);
        if(fingerprintManager != null)
        {
            m_type = BiometricPromtType.fingerprint;
            return;
        }

        m_type = BiometricPromtType.biometric;
    }

    /**
     * Must run after the constructor and before execute, because execute uses m_biometricPrompt or
     * m_fingerprintDialog without a null check. Test mode builds nothing here because its dialog
     * is created anew on each execute.
     */
    public void init(){
        // Creates the biometric prompt or the fingerprint dialog, depending on the type

        if(BiometricPromtType.biometric == m_type)
        {
            m_biometricPrompt = createBiometricPrompt();
        }
        else if(BiometricPromtType.testmode != m_type)
        {
            m_fingerprintDialog = new FingerprintSignatureDialog(m_context, this);
        }
    }

    /**
     * Callbacks run on the main-thread executor. Negative button, cancel, user cancel and timeout
     * each map to their own ATBiometricError; any other code is logged with its number and
     * reported as OTHER_ERROR.
     */
    private BiometricPrompt createBiometricPrompt() {
        Executor executor = ContextCompat.getMainExecutor(m_context);

        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                if(m_callback == null) {
                    return;
                }

                switch (errorCode)
                {
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        m_callback.onATBiometricManagerError(ATBiometricError.NEGATIVE_BUTTON, errString.toString());
                        break;
                    case BiometricPrompt.ERROR_CANCELED:
                        m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, errString.toString());
                        break;
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        m_callback.onATBiometricManagerError(ATBiometricError.USER_CANCELED, errString.toString());
                        break;
                    case BiometricPrompt.ERROR_TIMEOUT:
                        m_callback.onATBiometricManagerError(ATBiometricError.TIMEOUT, errString.toString());
                        break;
                    default:
                        LOGGER.debug("BiometricPrompt.onAuthenticationError: (" + errorCode + ") " + errString);
                        m_callback.onATBiometricManagerError(ATBiometricError.OTHER_ERROR, errString.toString());
                }
            }

            // Called for each biometric that is read but not recognised while the prompt stays
            // open, so one session can report several FAILED errors before it ends.
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                if(m_callback != null) {
                    m_callback.onATBiometricManagerError(ATBiometricError.FAILED, "onAuthenticationFailed");
                }
            }

            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                LOGGER.debug("BiometricPrompt.onAuthenticationSucceeded");
                if(m_callback != null) {
                    // The CryptoObject is the one built in executeBiometricPrompt, so this is the
                    // caller's Signature instance, now usable for signing.
                    m_callback.onATBiometricManagerSucceeded(result.getCryptoObject().getSignature());
                }
            }
        };

        // The cast means init throws ClassCastException when the context is not a
        // FragmentActivity.
        final BiometricPrompt promt =  new BiometricPrompt((FragmentActivity)m_context, executor, authenticationCallback);
        return promt;
    }

    /**
     * Returns whether the interface was started; the actual outcome arrives later through the
     * callback.
     */
    public boolean execute(Signature signature){

        if(BiometricPromtType.biometric == m_type)
        {
            return executeBiometricPrompt(signature);
        }

        if(BiometricPromtType.testmode == m_type)
        {
            return showTestModeSignDialog(signature);
        }

        FragmentActivity activity = (FragmentActivity)m_context;
        boolean success = true;
        // The tag lookup keeps a second fingerprint dialog from stacking on one already showing;
        // in that case FAILED is reported and false returned.
        if(activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog") == null)
        {
            m_fingerprintDialog.init(new FingerprintManager.CryptoObject(signature));
            m_fingerprintDialog.setTitle(m_title);
            // The subtitle is set only when it has at least two characters, whereas
            // createPromptInfo sets any non-null subtitle.
            if(m_subtitle != null && !m_subtitle.isEmpty() && m_subtitle.length() > 1) {
                m_fingerprintDialog.setSubtitle(m_subtitle);
            }
            m_fingerprintDialog.setDescription(m_description);
            m_fingerprintDialog.setNegativeButtonText(m_negativeButtonText);
            m_fingerprintDialog.show(activity.getSupportFragmentManager(), "FingerprintDialog");
        }
        else
        {
            LOGGER.error("Fragment not found");
            if(m_callback != null) {
                m_callback.onATBiometricManagerError(ATBiometricError.FAILED, "fragment not found, failed");
            }
            success = false;
        }

        return  success;
    }

    // FingerprintCallback
    @Override
    public void fingerprintSuccessful(FingerprintManager.CryptoObject cryptoObject)
    {
        LOGGER.debug("fingerprintSuccessful called");
        try {
            // The callback call sits inside the try as well, so exceptions from getSignature or
            // from the callback's handling are classified by isKeyInvalidated and reported as
            // errors.
            Signature signature = cryptoObject.getSignature();
            if(m_callback != null) {
                m_callback.onATBiometricManagerSucceeded(signature);
            }
        }catch(Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            ATBiometricError err = ATBiometricError.FAILED;
            if (isKeyInvalidated(e)) {
                LOGGER.error("fingerprintSuccessful throws KeyStoreException: ", e);
                err = ATBiometricError.KEY_INVALIDATED;
            }
            if(m_callback != null) {
                m_callback.onATBiometricManagerError(err, "failed to extract siganture object");
            }
        }
    }

    /**
     * Decides whether a keystore key can no longer be used. A SignatureException counts if its
     * cause is a KeyStoreException or, when it is not, if its topmost stack frame lies in
     * android.security.keystore. Example: a cause-less SignatureException thrown from an
     * android.security.keystore class gives true, and any other exception type gives false.
     */
    boolean isKeyInvalidated(Exception e) {
        boolean toReturn = false;
        if (e instanceof SignatureException)
        {
            LOGGER.debug("isKeyInvalidated has SignatureException");
            if(e.getCause() != null && e.getCause() instanceof KeyStoreException) {
                LOGGER.debug("isKeyInvalidated has KeyStoreException as cause, assume KEY_INVALIDATED");
                toReturn = true;
            }
            else if(e.getStackTrace() != null && e.getStackTrace().length > 0) {
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                if(stackTraceElements != null && stackTraceElements.length > 0) {
                    StackTraceElement ste = stackTraceElements[0];
                    if(ste.toString().contains("android.security.keystore")) {
                        LOGGER.debug("StackTraceElement[0] contains android.security.keystore, assume " +  "KEY_INVALIDATED");
                        toReturn = true;
                    }
                }

            }
        }
        return toReturn;
    }

    @Override
    public void fingerprintCanceled()
    {
        LOGGER.debug("fingerprintCanceled called");
        if(m_callback != null) {
            m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, "canceled");
        }
    }

    /**
     * IllegalArgument, IllegalState and Security exceptions from building or showing the prompt
     * are logged and turned into false, with no callback.
     */
    private boolean executeBiometricPrompt(Signature signature){
        try {
            BiometricPrompt.CryptoObject cryptoObj = new BiometricPrompt.CryptoObject(signature);

            // Show the biometricPrompt to the user
            m_biometricPrompt.authenticate(createPromptInfo(), cryptoObj);
            return true;
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            LOGGER.error("executeBiometricPrompt exception", e);
        }
        return  false;
    }

    /**
     * With device credential disallowed, the androidx builder needs non-empty negative button
     * text. While m_negativeButtonText keeps the constructor's empty default, build throws
     * IllegalArgumentException, which executeBiometricPrompt turns into false. Turning off
     * confirmation lets passive sensors such as face finish without an extra tap.
     */
    private BiometricPrompt.PromptInfo createPromptInfo()
    {
        BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder();

        promptInfo.setTitle(m_title);
        if(m_subtitle!=null) {
            promptInfo.setSubtitle(m_subtitle);
        }
        promptInfo.setDescription(m_description);
        promptInfo.setConfirmationRequired(false);
        promptInfo.setDeviceCredentialAllowed(false);
        promptInfo.setNegativeButtonText(m_negativeButtonText);

        return promptInfo.build();
    }

    /**
     * A null signature returns false with no dialog and no callback. Otherwise YES passes the same
     * Signature to the success callback without any sensor check, the negative button reports
     * CANCELED, and each button then dismisses the dialog, ignoring errors.
     */
    private boolean showTestModeSignDialog(final Signature signature) {
        if(signature == null) {
            LOGGER.debug("showTestModeSignDialog signature is null");
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context, ThemeUtil.getDialogResId(m_context));
        builder.setTitle(m_title);
        builder.setMessage(m_description);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface  dialog, int which) {
                if(m_callback != null) {
                    m_callback.onATBiometricManagerSucceeded(signature);
                }
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LOGGER.error("onATBiometricManagerSucceeded dismiss throws exception (ignored) ", e);
                }
            }
        });

        builder.setNegativeButton(m_negativeButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface  dialog, int which) {
                if(m_callback != null) {
                    m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, "canceled");
                }
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LOGGER.error("onATBiometricManagerError dismiss throws exception (ignored) ", e);
                }
            }
        });

        builder.create();
        builder.show();

        return true;
    }
}
