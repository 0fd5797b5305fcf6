package at.lanrotia.mobsig.library.extendedUI;

import android.widget.Button;

import at.lanrotia.mobsig.library.util.ButtonUtil;

/**
 * Switches buttons on and off (ButtonUtil: a disabled button is also drawn half transparent).
 * Callers pass the buttons of their layout as found, so a button that a layout does not hold
 * (null) is left alone.
 */
public class ViewUtils {

    public static void enable(Button button) {
        if (button != null) {
            ButtonUtil.enableButton(button);
        }
    }

    public static void disable(Button button) {
        if (button != null) {
            ButtonUtil.disableButton(button);
        }
    }
}
