package at.prilara.common.exception.detail;

/**
 * The certificate used for committing to ID Austria has been revoked during activation process.
 */
public class VdaCertificateRevokedException extends DetailException {

	public VdaCertificateRevokedException() {
		super();
	}

	/**
	 * Wraps the cause; the message is taken from the cause's toString().
	 */
	public VdaCertificateRevokedException(Throwable cause) {
		super(cause);
	}
}
