/*
 * Being a functional interface, a lambda can implement it; the one method receives every contract
 * field.
 */
package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * Callback of {@link GetContractDataTask} (version 4: adds the renewable flag).
 */
@FunctionalInterface
public interface GetContractDataTaskListenerV4 {
    /**
     * Same order as V3 with renewable appended; swapped String arguments compile silently.
     */
    void contractDataReceived(int errorCode, int contractType, String x509Certificate,
                              String subjectName, String subjectSurname, boolean hasPhoneNumber,
                              Date validTo, boolean upgradeToIdAustriaFull, String firstfactorId,
                              String serial, String serialHex, boolean renewable);
}
