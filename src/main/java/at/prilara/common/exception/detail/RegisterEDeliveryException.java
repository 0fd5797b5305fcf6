package at.prilara.common.exception.detail;

/**
 * Registering ID Austria to e-delivery has failed.
 */
public class RegisterEDeliveryException extends DetailException {
	/**
	 * Wraps the cause; the message is taken from the cause's toString().
	 */
	public RegisterEDeliveryException(Throwable cause) {
		super(cause);
	}
}
