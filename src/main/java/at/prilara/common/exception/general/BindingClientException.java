/*
 * Wraps a mobile client failure, and build first passes the cause through
 * ExceptionUtils.wrapThrowable to turn it into a more specific exception.
 */
package at.prilara.common.exception.general;

import at.prilara.common.ContextAdapter;

/**
 * Something went wrong with the mobile client
 */
public class BindingClientException extends Exception {
	/**
	 * Private, so every instance comes from build.
	 */
	private BindingClientException(Throwable cause) {
		super(cause);
	}

	public static BindingClientException build(Throwable cause, ContextAdapter contextAdapter) {
		return new BindingClientException(ExceptionUtils.wrapThrowable(cause, contextAdapter));
	}
}
