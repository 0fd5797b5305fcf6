package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;

/**
 * Callback of {@link PwdResetSendPostTanTask}: called on the UI thread when the task has finished.
 */
public interface PwdResetSendPostTanTaskCallback {
    /**
     * @param resp the answer of the server to the request for a TAN by post
     */
    void postTanSent(PwdResetSendPostTanResponse resp);
}
