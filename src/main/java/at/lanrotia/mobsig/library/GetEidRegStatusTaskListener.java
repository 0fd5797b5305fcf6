package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * Callback of {@link GetEidRegStatusTask}.
 */
@FunctionalInterface
public interface GetEidRegStatusTaskListener {
    /**
     * @param status the eID registration status from the server, -1 on failure
     * @param validUntil end of validity of the registration, null if unknown
     */
    void eidRegStatusReceived(int status, Date validUntil);
}
