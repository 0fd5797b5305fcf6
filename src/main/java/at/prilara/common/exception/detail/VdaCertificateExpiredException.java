package at.prilara.common.exception.detail;

/**
 * A previous prepareVdaActivation call has already been made and VDA signature certificates can
 * therefore not be overwritten. This exception occurs when the validity of all certificates expires
 * while scanning the QR code of an already initialized Virtual Device.
 */
public class VdaCertificateExpiredException extends DetailException {

	/**
	 * Has neither message nor cause; the class itself identifies the condition.
	 */
	public VdaCertificateExpiredException() {
		super();
	}

	public VdaCertificateExpiredException(Throwable cause) {
		super(cause);
	}

}
