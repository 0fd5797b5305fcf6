/*
 * Checked exception built either from a message or by wrapping a cause.
 */
package at.prilara.common.exception.internal;

public class SignatureVerificationException extends Exception {
    public SignatureVerificationException(String message) {
        super(message);
    }

    public SignatureVerificationException(Throwable t) {
        super(t);
    }
}
