/*
 * Reports a missing device capability and carries one Reason, whose enum name becomes the
 * exception message.
 */
package at.prilara.common.exception.detail;

/**
 * During vda initialisation there is an error related to device capabilities.
 */
public class InsufficientCapabilitiesException extends DetailException {

	public InsufficientCapabilitiesException(Reason reason) {
		super(reason.name());
	}

	public InsufficientCapabilitiesException(Reason reason, Throwable cause) {
		super(reason.name(), cause);
	}

	/**
	 * Because the message is the constant's name, renaming a constant changes the message;
	 * wrapThrowable raises NO_FINGERPRINT_ENROLLED for fingerprint-related CryptoExceptions.
	 */
	public enum Reason {
		INTERNAL,
		NO_FINGERPRINT_ENROLLED,
		NO_FINGERPRINT_HARDWARE,
		NO_HARDWARE_KEYSTORE,
		VDA_UNSUPPORTED_DEVICE,
		NO_BIOMETRIC_ENROLLED,
		NO_BIOMETRIC_HARDWARE,
		BIOMETRIC_HARDWARE_UNAVAILABLE,
		NO_PIN_SET,
		INSUFFICIENT_PIN_COMPLEXITY
	}
}
