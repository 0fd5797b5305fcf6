package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * Callback of {@link GetContractDataTask} (version 3: adds the error code, the first factor id
 * and the certificate serial in decimal and hex).
 */
public interface GetContractDataTaskListenerV3 {
    void contractDataReceived(int errorCode, int contractType, String x509Certificate,
                              String subjectName, String subjectSurname, boolean hasPhoneNumber,
                              Date validTo, boolean upgradeToIdAustriaFull, String firstfactorId,
                              String serial, String serialHex);
}
