/*
 * Wraps an int help-text code, with a shared DEFAULT instance holding 0. Other codes come from the
 * public constructor.
 */
package at.prilara.common;

public class VdaHelpTextHolder {

    public static final VdaHelpTextHolder DEFAULT = new VdaHelpTextHolder(0);

    private final int value;

    public VdaHelpTextHolder(int value) {
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }
}
