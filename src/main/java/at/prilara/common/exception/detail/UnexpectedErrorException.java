package at.prilara.common.exception.detail;

/**
 * An error the app did not expect and cannot explain further to the user.
 */
public class UnexpectedErrorException extends DetailException {

	public UnexpectedErrorException(String message) {
		super(message);
	}

	/**
	 * Wraps the cause; the message is taken from the cause's toString().
	 */
	public UnexpectedErrorException(Throwable cause) {
		super(cause);
	}

	public UnexpectedErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
