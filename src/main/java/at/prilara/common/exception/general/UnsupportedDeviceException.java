/*
 * Reports an outdated or unsupported device OS and wraps a cause that ExceptionUtils.wrapThrowable
 * has already mapped.
 */
package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

/**
 * Device OS is outdated or unsupported.
 */
public class UnsupportedDeviceException extends Exception {
	private UnsupportedDeviceException(Throwable cause) {
		super(cause);
	}

	/**
	 * If contextAdapter is null, the airplane-mode check is skipped, so network failures become
	 * NetworkException.
	 */
	public static UnsupportedDeviceException build(Throwable cause, ContextAdapter contextAdapter) {
		return new UnsupportedDeviceException(ExceptionUtils.wrapThrowable(cause, contextAdapter));
	}
}
