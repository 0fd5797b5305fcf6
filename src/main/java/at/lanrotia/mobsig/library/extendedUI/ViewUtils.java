package at.lanrotia.mobsig.library.extendedUI;

import android.widget.Button;

/**
 * Switches buttons on and off. A disabled button is also drawn half transparent so the user sees
 * that it cannot be pressed. Callers pass the buttons of their layout as found, so a button that a
 * layout does not hold (null) is left alone.
 */
public class ViewUtils {

    public static void enable(Button button) {
        if (button == null) {
            return;
        }
        button.setClickable(true);
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }

    public static void disable(Button button) {
        if (button == null) {
            return;
        }
        button.setClickable(false);
        button.setEnabled(false);
        button.setAlpha(0.5f);
    }
}
