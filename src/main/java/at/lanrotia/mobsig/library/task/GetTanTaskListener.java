package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

/**
 * Listener of {@link GetTanTask}: called on the UI thread when the task has finished.
 */
public interface GetTanTaskListener {
    /**
     * @param tResponse the TAN answer of the server
     */
    void receivedTanResponse(TANResponse tResponse);
}
