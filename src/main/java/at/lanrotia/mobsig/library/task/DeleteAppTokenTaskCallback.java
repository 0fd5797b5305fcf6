package at.lanrotia.mobsig.library.task;

/**
 * Callback of {@link DeleteAppTokenTask}: called on the UI thread when the task has finished.
 */
public interface DeleteAppTokenTaskCallback {
    /**
     * @param resultCode result code of the deletion
     */
    void deleteSuccessful(int resultCode);
}
