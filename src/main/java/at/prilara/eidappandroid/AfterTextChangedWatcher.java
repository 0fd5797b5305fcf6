package at.prilara.eidappandroid;

import android.text.TextWatcher;

/**
 * TextWatcher for listeners that only react once the text has changed: subclasses implement
 * afterTextChanged, the two other callbacks do nothing.
 */
public abstract class AfterTextChangedWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // only afterTextChanged is of interest
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // only afterTextChanged is of interest
    }
}
