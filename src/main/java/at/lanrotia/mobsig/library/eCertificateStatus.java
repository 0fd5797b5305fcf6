/*
 * Integer codes for a certificate's status, with 0 meaning unknown.
 */
package at.lanrotia.mobsig.library;

public class eCertificateStatus {

	public static final int CERTSTATUS_UNKNOWN = 0;
	public static final int CERTSTATUS_VALID = 1;
	public static final int CERTSTATUS_REVOKED = 2;
	public static final int CERTSTATUS_SUSPENDED = 3;
	public static final int CERTSTATUS_NOTVALID = 4;
	
}
