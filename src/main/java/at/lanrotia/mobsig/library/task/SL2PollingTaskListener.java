package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;

/**
 * Listener of {@link SL2PollingTask}: called on the UI thread when the task has finished.
 */
public interface SL2PollingTaskListener {
    /**
     * @param response the result of the polling
     */
    void pollingFinished(SL2PollingResponse response);
}
