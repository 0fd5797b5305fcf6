package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

/**
 * Callback of {@link GetEidTanTask}: called on the UI thread when the task has finished.
 */
public interface GetEidTanTaskCallback {
    /**
     * @param tanResponse the TAN answer of the server
     */
    void eidTanReceived(TANResponse tanResponse);
}
