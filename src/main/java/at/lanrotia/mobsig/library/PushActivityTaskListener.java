package at.lanrotia.mobsig.library;

/**
 * Callback of {@link PushActivityTask}.
 */
@FunctionalInterface
public interface PushActivityTaskListener {
    /**
     * @param resultCode -1 on success, otherwise an error code
     */
    void pushActivityFinished(int resultCode);
}
