package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * Callback of {@link SetPushIdTask}: called on the UI thread when the task has finished.
 */
public interface SetPushIdTaskCallback {
    /**
     * @param status outcome of the push id submission
     */
    void pushIdSubmitted(Status status);
}
