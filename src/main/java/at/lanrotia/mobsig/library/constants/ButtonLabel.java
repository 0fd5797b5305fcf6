package at.lanrotia.mobsig.library.constants;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

/**
 * Texts of the signature button. The host app chooses one with the int extra "ButtonLabelId"
 * (SignatureButtonLabelHolder: 0 = DEFAULT, 1 = SIGN_SEND); the activity keeps it in
 * buttonLabelId.
 */
public enum ButtonLabel {
    /** "Signieren" */
    DEFAULT(0, R.string.mobsig_button_sign),
    /** "Signieren und senden": the signed document is sent on at once */
    SIGN_SEND(1, R.string.mobsig_button_sign_send);

    private final int id;
    private final int text;

    ButtonLabel(int id, int text) {
        this.id = id;
        this.text = text;
    }

    /**
     * The label for an id; unknown ids give DEFAULT.
     */
    public static ButtonLabel fromId(int id) {
        for (ButtonLabel label : values()) {
            if (label.id == id) {
                return label;
            }
        }
        return DEFAULT;
    }

    /**
     * The button text for the id, from the string resource of the label.
     */
    public static String getLabel(BaseAppCompatActivity activity, int id) {
        return activity.getString(fromId(id).text);
    }
}
