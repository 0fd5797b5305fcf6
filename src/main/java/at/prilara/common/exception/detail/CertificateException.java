package at.prilara.common.exception.detail;

/**
 * Certificate is not yet or no longer valid.
 */
public class CertificateException extends DetailException {
	/**
	 * This is not java.security.cert.CertificateException, so imports must pick this one
	 * explicitly.
	 */
	public CertificateException(Throwable cause) {
		super(cause);
	}

	public CertificateException(String msg) {
		super(msg);
	}
}
