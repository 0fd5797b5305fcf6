package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;

/**
 * Callback of {@link PwdResetGetStatusTask}: called on the UI thread when the task has finished.
 */
public interface PwdResetGetStatusCallback {
    /**
     * @param resp the password reset status answer of the server
     */
    void pwdResetStatus(PwdResetStatusResponse resp);
}
