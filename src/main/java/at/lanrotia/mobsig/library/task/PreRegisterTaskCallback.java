package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;

/**
 * Callback of {@link PreRegisterTask}: called on the UI thread when the task has finished.
 */
public interface PreRegisterTaskCallback {
    /**
     * @param response the pre-registration answer of the server
     */
    void preRegistrationFinished(PreRegistrationResponse response);
}
