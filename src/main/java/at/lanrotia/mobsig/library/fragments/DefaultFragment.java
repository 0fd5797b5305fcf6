/*
 * Base for the library's fragments. onCreate caches the context and the host activity cast to
 * BaseAppCompatActivity, which subclasses use for navigation and error handling, and onResume
 * copies the static title to the activity. The boolean hooks default to false.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

/**
 * contains common methods for fragments
 *
 */
public abstract class DefaultFragment extends Fragment {

    /**
     * Static, so one value is shared by every fragment; subclasses assign it in onCreateView,
     * which runs before onResume applies it.
     */
    protected static String title = "";

    protected Context context;
    protected BaseAppCompatActivity fragmentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getContext();
        // Throws ClassCastException when the host activity is of another type.
        fragmentActivity = (BaseAppCompatActivity) this.getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(title);
    }



    public boolean onBackPressed() {
        return false;
    }

    public boolean canChangeOnPushReceived() {
        return false;
    }



    public boolean handleCancel() {
        return false;
    }

    public void hideSoftKeyBoard() {
        // Hides the keyboard only while it accepts text, and any exception, such as from having no
        // focused view, is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(fragmentActivity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            // noop
        }
    }

    // override this to handle it in your fragment
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // noop
    }
}
