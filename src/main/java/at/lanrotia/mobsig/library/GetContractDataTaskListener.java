/*
 * Declares a single callback that receives a contract's type, certificate, holder name,
 * phone-number flag and validity end.
 */
package at.lanrotia.mobsig.library;

import java.util.Date;

/**
 * Callback of {@link GetContractDataTask} (version 1).
 */
public interface GetContractDataTaskListener {
    void contractDataReceived(int contractType, String x509Certificate, String subjectName,
                              String subjectSurname, boolean hasPhoneNumber, Date validTo);
}
