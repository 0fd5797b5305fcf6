/*
 * Wraps an int label code for a signature button, with shared DEFAULT (0) and SIGN_SEND (1)
 * instances. equals is not overridden, so compare holders by getValue.
 */
package at.prilara.common;

public class SignatureButtonLabelHolder {
    public static final SignatureButtonLabelHolder DEFAULT = new SignatureButtonLabelHolder(0);
    public static final SignatureButtonLabelHolder SIGN_SEND = new SignatureButtonLabelHolder(1);

    private final int value;

    public SignatureButtonLabelHolder(int value) {
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }
}
