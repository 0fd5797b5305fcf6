package at.prilara.common.exception.detail;

/**
 * No activation request was sent yet (=no activation done).
 */
public class VdaNotYetActivatedException extends DetailException {

	public VdaNotYetActivatedException() {
		super();
	}

	/**
	 * Wraps the cause; the message is taken from the cause's toString().
	 */
	public VdaNotYetActivatedException(Throwable cause) {
		super(cause);
	}
}
