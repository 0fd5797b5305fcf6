package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2Response;

/**
 * Listener of {@link SL2Task1}: called on the UI thread when the task has finished.
 */
public interface SL2Task1Listener {
    /**
     * @param response the answer of the server
     */
    void task1finished(SL2Response response);
}
