/*
 * Adapts an AppCompatActivity to the MDS plugin's delegate interface. Activity starts go to the
 * activity, cookies go to the process-wide WebView CookieManager, and fragment work goes to the
 * activity's support fragment manager. showFragment adds a fragment under a tag, and optionally
 * pushes a back-stack entry with the same name. getFragment and popBackStack can later find it by
 * that tag.
 */
package at.prilara.eidappandroid;

import android.content.Intent;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

class MdsDelegate implements at.prilara.mds.MdsDelegate {

    @NonNull
    private final AppCompatActivity activity;

    public MdsDelegate(@NonNull AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void startActivityNoResult(Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setCookie(String url, String cookieValue) {
        // CookieManager is a singleton, so a cookie set here is visible to every WebView in the
        // process.
        CookieManager.getInstance().setCookie(url, cookieValue);
    }

    @Override
    public void loadUrl(String url) {
    }

    @Override
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, tag);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(tag);
        // State loss is allowed so a plugin can show a fragment even after the activity has saved
        // its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public Fragment getFragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void popBackStack(String name, int flags) {
        activity.getSupportFragmentManager().popBackStack(name, flags);
    }

}
