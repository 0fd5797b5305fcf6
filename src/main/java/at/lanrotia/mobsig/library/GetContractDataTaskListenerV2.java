package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * Callback of {@link GetContractDataTask} (version 2: adds the upgrade flag).
 */
public interface GetContractDataTaskListenerV2 {
    void contractDataReceived(int contractType, String x509Certificate, String subjectName,
                              String subjectSurname, boolean hasPhoneNumber, Date validTo,
                              boolean upgradeToIdAustriaFull);
}
