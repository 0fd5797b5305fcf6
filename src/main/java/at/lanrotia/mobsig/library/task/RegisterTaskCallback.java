package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;

/**
 * Callback of {@link RegisterTask}: called on the UI thread when the task has finished.
 */
public interface RegisterTaskCallback {
    /**
     * @param response the registration answer of the server
     */
    void registrationFinished(RegistrationResponse response);
}
