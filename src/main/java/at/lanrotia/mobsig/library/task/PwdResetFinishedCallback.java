package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;

/**
 * Callback of {@link PwdResetFinishedTask}: called on the UI thread when the task has finished.
 */
public interface PwdResetFinishedCallback {
    /**
     * @param resp the answer of the server to finishing the password reset
     */
    void finished(PwdResetFinishedResponse resp);
}
