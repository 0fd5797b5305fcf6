package at.prilara.common.exception.detail;

/**
 * Invalid state when accessing internal persistent user data.
 * At least one part of the authentication data is missing in the apps internal storage.
 */
public class ProtectedDataNotAvailableException extends DetailException {

	public ProtectedDataNotAvailableException() {
		super();
	}

	/**
	 * The message comes from the cause's toString(), or is null when the cause is null.
	 */
	public ProtectedDataNotAvailableException(Throwable t) {
		super(t);
	}
}
