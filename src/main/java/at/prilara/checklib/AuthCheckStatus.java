/*
 * Snapshot of five device authentication results. AuthChecks.getCurrentStatus fills it through the
 * package-private fields, and callers read it through the public getters. equals compares all five
 * values and treats two null boxed values as equal.
 */
package at.prilara.checklib;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class AuthCheckStatus {
    boolean doesAndroidVersionSupportPIN;
    boolean isLockEnrolledOnDevice;
    /**
     * Boxed so that null can mean the answer could not be determined, for example before Android
     * 10, where complexity cannot be queried.
     */
    Boolean isLockComplexitySufficient;
    /**
     * Boxed: null when the biometric status code matches none of the cases that AuthChecks
     * handles.
     */
    Boolean isStrongBiometrySupportedByHardware;
    boolean isStrongBiometryEnrolledOnDevice;

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof is false for null, so comparing with null returns false.
        if (!(obj instanceof AuthCheckStatus)){
            return false;
        }
        AuthCheckStatus theirs = (AuthCheckStatus)obj;

        if (doesAndroidVersionSupportPIN != theirs.doesAndroidVersionSupportPIN){
            return false;
        }
        if (isLockEnrolledOnDevice != theirs.isLockEnrolledOnDevice){
            return false;
        }
        if (!Objects.equals(isLockComplexitySufficient, theirs.isLockComplexitySufficient)){
            return false;
        }
        if (!Objects.equals(isStrongBiometrySupportedByHardware, theirs.isStrongBiometrySupportedByHardware)){
            return false;
        }
        if (isStrongBiometryEnrolledOnDevice != theirs.isStrongBiometryEnrolledOnDevice){
            return false;
        }

        return true;
    }

    public boolean doesAndroidVersionSupportPIN() {
        return doesAndroidVersionSupportPIN;
    }
    public boolean isLockEnrolledOnDevice() {
        return isLockEnrolledOnDevice;
    }
    public @Nullable Boolean isLockComplexitySufficient() {
        return isLockComplexitySufficient;
    }
    public @Nullable Boolean isStrongBiometrySupportedByHardware() {
        return isStrongBiometrySupportedByHardware;
    }
    public boolean isStrongBiometryEnrolledOnDevice() {
        return isStrongBiometryEnrolledOnDevice;
    }
}
