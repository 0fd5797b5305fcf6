package at.lanrotia.mobsig.library.constants;

import android.content.res.Resources;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

/**
 * Texts of the signature button. The host app chooses one with the int extra "ButtonLabelId"
 * (SignatureButtonLabelHolder: 0 = DEFAULT, 1 = SIGN_SEND); the activity keeps it in
 * buttonLabelId.
 */
public enum ButtonLabel {
    /** "Signieren" */
    DEFAULT(0, "mobsig_button_sign", "Signieren"),
    /** "Signieren und senden": the signed document is sent on at once */
    SIGN_SEND(1, "mobsig_button_sign_send", "Signieren und senden");

    private static final String TYPE_STRING = "string";

    private final int id;
    private final String resourceName;
    private final String fallbackText;

    ButtonLabel(int id, String resourceName, String fallbackText) {
        this.id = id;
        this.resourceName = resourceName;
        this.fallbackText = fallbackText;
    }

    public int getId() {
        return id;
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
     * The button text for the id, from the string resource of the label (so it follows the
     * app's language); the built-in German text if the resource is not there.
     */
    public static String getLabel(BaseAppCompatActivity activity, int id) {
        ButtonLabel label = fromId(id);
        if (activity != null) {
            Resources res = activity.getResources();
            int resId = res.getIdentifier(label.resourceName, TYPE_STRING, activity.getPackageName());
            if (resId == 0) {
                // library resources keep the library package name when the app package differs
                resId = res.getIdentifier(label.resourceName, TYPE_STRING, "at.lanrotia.mobsig.library");
            }
            if (resId != 0) {
                return res.getString(resId);
            }
        }
        return label.fallbackText;
    }
}
