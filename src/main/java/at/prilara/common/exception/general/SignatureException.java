/*
 * Reports a failed signature calculation, and build maps the cause with
 * ExceptionUtils.wrapThrowable before wrapping it.
 */
package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

/**
 * Signature calculation failed.
 */
public class SignatureException extends Exception {
	/**
	 * Private, so every instance goes through that mapping.
	 */
	private SignatureException(Throwable cause) {
		super(cause);
	}

	public static SignatureException build(Throwable cause, ContextAdapter contextAdapter) {
		return new SignatureException(ExceptionUtils.wrapThrowable(cause, contextAdapter));
	}
}
