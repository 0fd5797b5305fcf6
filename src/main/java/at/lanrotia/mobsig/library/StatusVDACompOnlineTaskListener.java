package at.lanrotia.mobsig.library;

/**
 * Callback of {@link StatusVDACompOnlineTask}.
 */
public interface StatusVDACompOnlineTaskListener {
    /**
     * @param rc status of the VDA component, one of the {@link eVdaCompStatus} constants
     */
    void vdaCompStatusReceived(int rc);
}
