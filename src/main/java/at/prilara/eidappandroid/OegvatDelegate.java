/*
 * Adapts an AppCompatActivity to the OEGVAT plugin's delegate interface by forwarding each call to
 * the activity. Activity starts use the activity, cookies go to the shared WebView CookieManager,
 * and fragments go through the support fragment manager. showFragment adds a fragment by tag and
 * can push a back-stack entry of the same name, so getFragment and popBackStack can locate it.
 * finishActivity lets the plugin close the hosting activity.
 */
package at.prilara.eidappandroid;

import android.content.Intent;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

class OegvatDelegate implements at.prilara.oegvat.OegvatDelegate {

    @NonNull
    private final AppCompatActivity activity;

    public OegvatDelegate(@NonNull AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void startActivityNoResult(Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public void setCookie(String url, String cookieValue) {
        CookieManager.getInstance().setCookie(url, cookieValue);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, tag);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(tag);
        // Committing with allowed state loss avoids an exception when the plugin shows a fragment
        // after state saving.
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

    @Override
    public void finishActivity() {
        // Ends the hosting activity, so any later fragment calls made through this delegate act on
        // a finishing activity.
        activity.finish();
    }

}
