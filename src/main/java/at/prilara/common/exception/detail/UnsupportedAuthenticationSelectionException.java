/*
 * Signals an unsupported type of authentication selection, and the caller supplies the detail as
 * the message.
 */
package at.prilara.common.exception.detail;

/**
 * Unsupported type of authentication selection.
 */
public class UnsupportedAuthenticationSelectionException extends DetailException {

	public UnsupportedAuthenticationSelectionException(String message) {
		super(message);
	}
}
