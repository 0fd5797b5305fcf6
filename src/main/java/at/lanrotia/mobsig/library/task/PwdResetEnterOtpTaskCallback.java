package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;

/**
 * Callback of {@link PwdResetEnterOtpTask}: called on the UI thread when the task has finished.
 */
public interface PwdResetEnterOtpTaskCallback {
    /**
     * @param resp the answer of the server to the entered OTP
     */
    void pwdResetOtpEntered(PwdResetEnterOtpResponse resp);
}
