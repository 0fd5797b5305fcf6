package at.prilara.common.exception.detail;

/**
 * Invalid QR code while processing ID Austria activation process.
 */
public class QrCodeException extends DetailException {
	/**
	 * Wraps the cause; the message is taken from the cause's toString().
	 */
	public QrCodeException(Throwable cause) {
		super(cause);
	}
}
