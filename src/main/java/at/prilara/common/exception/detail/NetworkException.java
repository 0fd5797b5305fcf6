package at.prilara.common.exception.detail;

/**
 * General failure connecting to the internet.
 */
public class NetworkException extends DetailException {
	/**
	 * ExceptionUtils builds this for network failures when airplane mode is off or unknown.
	 */
	public NetworkException(Throwable cause) {
		super(cause);
	}
}
