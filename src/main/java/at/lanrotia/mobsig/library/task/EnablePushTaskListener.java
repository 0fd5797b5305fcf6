package at.lanrotia.mobsig.library.task;

/**
 * Listener of {@link EnablePushTask}: called on the UI thread when the task has finished.
 */
public interface EnablePushTaskListener {
    /**
     * @param successful true if push was enabled on the server
     */
    void pushEnabled(boolean successful);
}
