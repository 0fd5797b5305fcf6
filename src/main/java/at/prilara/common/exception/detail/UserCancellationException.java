/*
 * Signals that the user cancelled a request.
 */
package at.prilara.common.exception.detail;

/**
 * User cancelled request.
 */
public class UserCancellationException extends DetailException {

	public UserCancellationException() {
		super();
	}

	/**
	 * A cause that is already a UserCancellationException is dropped, so cancellations do not
	 * chain.
	 */
	public UserCancellationException(Throwable cause) {
		super(cause instanceof UserCancellationException ? null : cause);
	}
}
