package at.prilara.common.exception.detail;

/**
 * Server Bindung Client API Client has no valid authentication materials available.
 */
public class LoginException extends DetailException {

	/**
	 * This is the only constructor; Exception derives the message from the cause's toString().
	 */
	public LoginException(Throwable cause) {
		super(cause);
	}
}
