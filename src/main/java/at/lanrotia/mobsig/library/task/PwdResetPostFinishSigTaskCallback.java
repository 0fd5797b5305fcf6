package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;

/**
 * Callback of {@link PwdResetPostFinishSigTask}: called on the UI thread when the task has finished.
 */
public interface PwdResetPostFinishSigTaskCallback {
    /**
     * @param resp the answer of the server to the finishing signature
     */
    void finishSig(PwdResetPostFinishSigResponse resp);
}
