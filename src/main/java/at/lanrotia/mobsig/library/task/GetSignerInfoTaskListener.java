package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;

/**
 * Listener of {@link GetSignerInfoTask}: called on the UI thread when the task has finished.
 */
public interface GetSignerInfoTaskListener {
    /**
     * @param signerInfo the signer info answer of the server
     */
    void signerInfoReceived(SL2SignerInfoResponse signerInfo);
}
