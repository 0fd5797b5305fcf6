/*
 * Signals a network failure while airplane mode is on; ExceptionUtils.checkForAirplaneMode creates
 * it instead of NetworkException.
 */
package at.prilara.common.exception.detail;

/**
 * User has activated airplane mode.
 */
public class AirplaneModeException extends DetailException {

	public AirplaneModeException(String message) {
		super(message);
	}

	public AirplaneModeException(String message, Throwable cause) {
		super(message, cause);
	}

	public AirplaneModeException(Throwable cause) {
		super(cause);
	}
}
