package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;

/**
 * Listener of {@link AcceptContractTask}: called on the UI thread when the task has finished.
 */
public interface AcceptContractTaskListener {
    /**
     * @param resp the answer of the server to the contract acceptance
     */
    void contractAccepted(BasicResponse resp);
}
