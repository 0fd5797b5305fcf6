package at.prilara.common.exception.detail;

/**
 * No authentication material is yet available.
 */
public class NoMandateAvailableException extends DetailException {
	/**
	 * This constructor takes a message only, and no cause is recorded.
	 */
	public NoMandateAvailableException(String message) {
		super(message);
	}
}
