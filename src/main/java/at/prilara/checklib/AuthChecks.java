/*
 * Queries the platform for screen lock and strong biometric state, each in its own static method.
 * getCurrentStatus runs them in a set order to fill an AuthCheckStatus. Boxed Boolean results use
 * null for answers the platform cannot give. The lock check gates two others: complexity and
 * enrolled biometry are queried only when a secure lock exists.
 */
package at.prilara.checklib;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthChecks {
    //region android version
    public static boolean doesAndroidVersionSupportPIN()
    {
        // Android 10 (Q) is the first version where password complexity can be read;
        // getCurrentStatus uses this result to decide whether to query it.
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q );
    }
    //endregion

    //region lock
    public static @Nullable Boolean isLockEnrolledOnDevice(@NotNull Context context)
    {
        // Every path returns true or false and never null, so callers that unbox the result do not
        // throw.
        Object service = context.getSystemService(Context.KEYGUARD_SERVICE);
        if (service==null) return false;
        if (! (service instanceof KeyguardManager)) return false;

        KeyguardManager mgr = (KeyguardManager)service;
        return mgr.isDeviceSecure();
    }

    public static @Nullable Boolean isLockComplexitySufficient(@NotNull Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            // getPasswordComplexity() was added in Android 10 (Q), so we can only give a reliable
            // answer for newer OS versions
            return null;
        }

        // Without a secure lock there is no complexity to measure, so the answer is false rather
        // than unknown.
        if (!isLockEnrolledOnDevice(context)){
            return false;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(DevicePolicyManager.class);
        if (dpm == null) return null;

        // The complexity constants grow with strength, so MEDIUM or HIGH counts as sufficient and
        // NONE or LOW does not.
        return dpm.getPasswordComplexity() >= DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
    }

    //endregion

    //region biometry
    public static @Nullable Boolean isStrongBiometrySupportedByHardware(@NotNull Context context)
    {
        // BIOMETRIC_STRONG limits the check to sensors of the strong class.
        int result = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        // hardware is present even if no biometry is enrolled yet
        if (result==BiometricManager.BIOMETRIC_SUCCESS || result==BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED){
            return true;
        }

        if (result==BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE){
            return false;
        }

        if (result==BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE){
            // maybe busy or broken; I would've expected an exception in that case.

            return false;
        }

        // Any other status code, such as one for a required security update or an unknown state,
        // yields null.
        return null;
    }
    public static boolean isStrongBiometryEnrolledOnDevice(@NotNull Context context)
    {
        int result = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        // Only full success counts; NONE_ENROLLED and every error code are reported as not
        // enrolled.
        if (result==BiometricManager.BIOMETRIC_SUCCESS){
            return true;
        }
        return false;
    }
    //endregion

    //region aggregator
    public static @NotNull AuthCheckStatus getCurrentStatus(@NotNull Context context)
    {
        AuthCheckStatus status = new AuthCheckStatus();

        status.doesAndroidVersionSupportPIN = doesAndroidVersionSupportPIN();
        status.isLockEnrolledOnDevice = isLockEnrolledOnDevice(context);

        // Example: a device with no secure lock gets false for both complexity and enrolled
        // biometry without either being queried. On Android 9 with a lock, complexity stays null.
        if (status.isLockEnrolledOnDevice()) {
            status.isStrongBiometryEnrolledOnDevice = isStrongBiometryEnrolledOnDevice(context);

            if (status.doesAndroidVersionSupportPIN()) {
                status.isLockComplexitySufficient = isLockComplexitySufficient(context);
            }
            else{
                status.isLockComplexitySufficient = null;
            }
        }
        else{
            status.isStrongBiometryEnrolledOnDevice = false;
            status.isLockComplexitySufficient = false;
        }
        // Hardware support is checked whatever the lock state, so it is filled even when the
        // lock-dependent fields are forced to false.
        status.isStrongBiometrySupportedByHardware = isStrongBiometrySupportedByHardware(context);

        return status;
    }
    //endregion

    //region lock complexity
    public static int getLockComplexity(@NotNull Context context)
    {
        // Unlike isLockComplexitySufficient, unsupported cases throw UnsupportedOperationException
        // instead of returning null. The raw complexity constant is returned without first
        // checking for a lock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            // getPasswordComplexity() was added in Android 10 (Q), so we can only give a reliable
            // answer for newer OS versions
            throw new UnsupportedOperationException();
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext().getSystemService(DevicePolicyManager.class);
        if (dpm == null) {
            throw new UnsupportedOperationException();
        }

        return dpm.getPasswordComplexity();
    }


    //endregion

}
