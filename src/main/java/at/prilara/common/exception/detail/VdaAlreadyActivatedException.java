package at.prilara.common.exception.detail;

/**
 * A previous activation process has already been completed.
 */
public class VdaAlreadyActivatedException extends DetailException {

	/**
	 * Implicitly calls the no-argument super constructor, so message and cause are null.
	 */
	public VdaAlreadyActivatedException() {
	}

	public VdaAlreadyActivatedException(Throwable cause) {
		super(cause);
	}
}
