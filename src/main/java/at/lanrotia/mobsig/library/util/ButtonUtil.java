/*
 * Switches a button between clickable at full opacity and disabled at half opacity.
 */
package at.lanrotia.mobsig.library.util;

import android.widget.Button;

public class ButtonUtil {

    public static void enableButton(Button button) {
        button.setClickable(true);
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    public static void disableButton(Button button) {
        button.setClickable(false);
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }
}
