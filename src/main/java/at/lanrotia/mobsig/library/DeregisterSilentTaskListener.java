package at.lanrotia.mobsig.library;

/**
 * Callback of {@link DeregisterSilentTask}: called once the silent deregistration has finished.
 */
public interface DeregisterSilentTaskListener {
    void deregisterSilentFinished();
}
