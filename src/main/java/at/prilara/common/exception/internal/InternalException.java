/*
 * Checked exception whose only constructor wraps another throwable as the cause.
 */
package at.prilara.common.exception.internal;

public class InternalException extends Exception {
    public InternalException(Throwable t) {
        super(t);
    }
}
