package at.prilara.common.exception.detail;

/**
 * Password confirmation involved a wrong button, thus is invalid
 */
public class PasswordWrongButtonException extends DetailException {

	/**
	 * The message comes from the cause's toString(), or is null when the cause is null.
	 */
	public PasswordWrongButtonException(Throwable cause) {
		super(cause);
	}
}
