package at.prilara.common.exception.internal;

public class CryptoException extends Exception {
    public CryptoException(Throwable t) {
        // A CryptoException passed in is unwrapped to its cause, if it has one, rather than nested.
        super(t instanceof CryptoException && t.getCause() != null ? t.getCause() : t);
    }

    public CryptoException(String message) {
        super(message);
    }
}
