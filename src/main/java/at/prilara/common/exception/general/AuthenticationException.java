package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

/**
 * Something went wrong with the authentication for BKU calls
 */
public class AuthenticationException extends Exception {
	private AuthenticationException(Throwable cause) {
		super(cause);
	}

	/**
	 * The private constructor forces this factory, so every cause passes through
	 * ExceptionUtils.wrapThrowable first.
	 */
	public static AuthenticationException build(Throwable cause, ContextAdapter contextAdapter) {
		return new AuthenticationException(ExceptionUtils.wrapThrowable(cause, contextAdapter));
	}
}
