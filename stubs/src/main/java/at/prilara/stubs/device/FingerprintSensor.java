// Stand-in for the device's fingerprint sensor behind android.hardware.biometrics.BiometricPrompt
// (a device part Robolectric does not give whole: its own shadow answers without the CryptoObject
// the app's signatures are bound to). Registered for every run in robolectric.properties
// ("shadows="); a run or a test answers the open prompt as the user would: touch() or cancel().
package at.prilara.stubs.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class FingerprintSensor {

    /** BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC */
    private static final int RESULT_TYPE_BIOMETRIC = 2;

    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        synchronized (FingerprintSensor.class) {
            FingerprintSensor.crypto = crypto;
            FingerprintSensor.executor = executor;
            FingerprintSensor.callback = callback;
        }
        if (cancel != null) cancel.setOnCancelListener(FingerprintSensor::reset);
    }

    /** Whether a prompt waits for a finger. */
    public static synchronized boolean isWaiting() {
        return callback != null;
    }

    /** An enrolled finger on the sensor: the prompt succeeds and hands back its CryptoObject. */
    public static void touch() {
        BiometricPrompt.AuthenticationCallback cb;
        BiometricPrompt.AuthenticationResult result;
        Executor ex;
        synchronized (FingerprintSensor.class) {
            if (callback == null) throw new IllegalStateException("no prompt is showing");
            cb = callback;
            ex = executor;
            result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ClassParameter.from(int.class, RESULT_TYPE_BIOMETRIC));
            reset();
        }
        ex.execute(() -> cb.onAuthenticationSucceeded(result));
    }

    /** The user dismisses the prompt. */
    public static void cancel() {
        BiometricPrompt.AuthenticationCallback cb;
        Executor ex;
        synchronized (FingerprintSensor.class) {
            if (callback == null) throw new IllegalStateException("no prompt is showing");
            cb = callback;
            ex = executor;
            reset();
        }
        ex.execute(() -> cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled"));
    }

    @Resetter
    public static synchronized void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
