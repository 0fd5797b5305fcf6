package at.prilara.eidappandroid;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Hands a plug-in's result from its worker thread to the UI thread of the fragment's activity.
 * Once the fragment has left its activity, the result is dropped.
 */
final class UiThread {

    private UiThread() {
    }

    static void post(Fragment fragment, Runnable work) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(work);
        }
    }
}
