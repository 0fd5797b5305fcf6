package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;

/**
 * Listener of the tasks that submit data and get a polling id back (SL2PollingIdSubmitPasswordTask,
 * SL2PollingIdSubmitSignatureTask, SubmitEid*Task): called on the UI thread when the task has finished.
 */
public interface SL2PollingIdListener {
    /**
     * @param response the answer holding the polling id
     */
    void pollingIdReceived(SL2IdResponse response);
}
