/*
 * Checked exception that wraps a cause or carries a message.
 */
package at.lanrotia.mobsig.library.used;

public class KeyStoreServiceException extends Exception {

    public KeyStoreServiceException(Throwable t) {
        super(t);
    }

    public KeyStoreServiceException(String s) {
        super(s);
    }
}
