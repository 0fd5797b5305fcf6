package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;

/**
 * Callback of {@link PwdResetStartTask}: called on the UI thread when the task has finished.
 */
public interface PwdResetStartCallback {
    /**
     * @param resp the answer of the server to the start of the password reset
     */
    void pwdResetStartEvt(PwdResetStartResponse resp);
}
