package at.lanrotia.mobsig.library;

/**
 * Callback of {@link GetCertificateStatusTask}.
 */
public interface GetCertificateStatusTaskListener {
    /**
     * @param rc certificate status, one of the {@link eCertificateStatus} constants
     */
    void certStatusReceived(int rc);
}
