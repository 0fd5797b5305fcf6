package at.prilara.common.exception.detail;

/**
 * General exception to inherit from. It is useful to have a common ancestor for all exceptions
 * being displayed to the users. Thus, developers add new potential errors by using this and the
 * UI then simply displays all occurring {@link DetailException}s in a ui specified manner.
 */
public class DetailException extends Exception {

	/**
	 * The constructors are protected, so only subclasses or this package create instances, and the
	 * UI can catch the common type.
	 */
	protected DetailException(String message) {
		super(message);
	}

	protected DetailException(String message, Throwable cause) {
		super(message, cause);
	}

	protected DetailException(Throwable cause) {
		super(cause);
	}

	protected DetailException() {
		super();
	}
}
