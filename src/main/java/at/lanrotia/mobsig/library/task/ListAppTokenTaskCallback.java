package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;

/**
 * Callback of {@link ListAppTokenTask}: called on the UI thread when the task has finished.
 */
public interface ListAppTokenTaskCallback {
    /**
     * @param response the app token list answer of the server
     */
    void appTokenReceived(AppInfoResponse response);
}
