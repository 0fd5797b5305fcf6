package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;

/**
 * Callback of {@link PwdResetSetPwdTask}: called on the UI thread when the task has finished.
 */
public interface PwdResetSetPwdCallback {
    /**
     * @param resp the answer of the server to the new password
     */
    void pwdChanged(PwdResetSetPwdResponse resp);
}
