package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;

/**
 * Callback of {@link GetEidStatusTask}: called on the UI thread when the task has finished.
 */
public interface GetEidStatusTaskCallback {
    /**
     * @param eidStatusResponse the eID status answer of the server
     */
    void eidStatusReceived(EidStatusResponse eidStatusResponse);
}
