package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.RegStatusData;

/**
 * Callback of {@link RegStatusTask}: called on the UI thread when the task has finished.
 */
public interface RegStatusTaskCallback {
    /**
     * @param resp the registration status answer of the server
     */
    void regStatusFinished(RegStatusData resp);
}
