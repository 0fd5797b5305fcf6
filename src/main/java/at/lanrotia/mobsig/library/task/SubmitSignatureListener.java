package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * Listener of {@link SubmitSignatureTask}: called on the UI thread when the task has finished.
 */
public interface SubmitSignatureListener {
    /**
     * @param status outcome of the signature submission
     */
    void submitSignatureFinished(Status status);
}
