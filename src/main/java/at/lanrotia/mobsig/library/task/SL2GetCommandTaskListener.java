package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;

/**
 * Listener of {@link SL2GetCommandTask}: called on the UI thread when the task has finished.
 */
public interface SL2GetCommandTaskListener {
    /**
     * @param response the command fetched from the server
     */
    void commandReceived(SL2CommandResponse response);
}
