package at.prilara.common.exception.detail;

/**
 * The fingerprint sensor is currently locked out due to too many failed attempts
 */
public class BiometricLockoutException extends DetailException {

	public BiometricLockoutException() {
		super();
	}

	public BiometricLockoutException(Throwable cause) {
		// A cause of this same type is dropped to avoid a redundant nested lockout.
		super(cause instanceof BiometricLockoutException ? null : cause);
	}
}
