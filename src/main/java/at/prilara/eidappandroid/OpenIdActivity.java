/*
 * Handles incoming link intents, both at creation and on each new intent. If the URI query carries
 * client_id, redirect_uri and response_type, it starts the OpenID authentication flow. Otherwise
 * it shows a blocking error dialog that finishes the activity when dismissed. The activity is its
 * own OEGVAT delegate, handling fragments itself and forwarding activity results to the plugin.
 * The flow runs on a background thread after the VDA component is selected from the stored
 * setting. Both error callbacks end in the same dialog, which is posted to the UI thread.
 */
package at.prilara.eidappandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.oegvat.OegvatPlugin;
import at.prilara.vda.VdaCompPlugin;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenIdActivity extends FragmentActivity implements at.prilara.oegvat.OegvatDelegate {

    private static final Logger log = LoggerFactory.getLogger(OpenIdActivity.class);

    private OegvatPlugin oegvatPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openid);

        // The activity is passed in all three positions, so the plugin calls back into this class
        // for activity starts, fragments and finishing.
        this.oegvatPlugin = new OegvatPlugin(this, this, this);
        new VdaCompPlugin(this, new VdaPluginDelegate(this));

        Intent openIntent = getIntent();
        if (openIntent != null) {
            // getCallingPackage is null unless the activity was started for a result. That is the
            // usual case for a link opened from a browser.
            String callingPkgName = getCallingPackage();
            onNewIntent(openIntent, callingPkgName);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String callingPkgName = getCallingPackage();
            onNewIntent(intent, callingPkgName);
        }
    }

    /**
     * Only parameter names are checked, so empty values still pass. A query of
     * "?client_id=a&redirect_uri=b" lacks response_type and is rejected.
     */
    private boolean isOpenIdRequest(Uri uri) {
        Set<String> params = uri.getQueryParameterNames();
        return  params.contains("client_id") &&
                params.contains("redirect_uri") &&
                params.contains("response_type");
    }

    private void onNewIntent(Intent intent, String callingPkgName) {
        Uri data = intent.getData();

        log.debug("onNewIntent: " + data);

        // An intent with no data URI cannot be processed, so the user gets the error dialog, which
        // closes the activity.
        if (data == null) {
            log.error("onNewIntent: data not set");
            showInternalErrorOnIpc(new UnexpectedErrorException("URL is null"));
        } else if (isOpenIdRequest(data)) {
            log.debug("onNewIntent: starting OpenId");
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("com.android.browser.application_id") && callingPkgName == null) {
                extras.getString("com.android.browser.application_id");
            }
            // the browser's application id is read but not passed on
            startAuthOpenIdIntent(data, null);
        } else {
            log.error("onNewIntent: Uri not processable: " + data);
            showInternalErrorOnIpc(new UnexpectedErrorException("URL not valid: " + data));
        }
    }

    private void startAuthOpenIdIntent(final Uri uri, String referrer) {
        // The environment is read once and used both to select the component and as the flow's
        // argument, so the two always agree.
        VdaHeader vdaEnvironment = DataStore.getVdaComponentValue(getApplicationContext());
        VdaComponentSelector.getInstance().select(
                vdaEnvironment == VdaHeader.EGIZ_DEMO ?
                        VdaComponentSelector.Name.DEMO : VdaComponentSelector.Name.LANROTIA
        );
        // The flow runs on a new thread, which keeps it off the UI thread. Its callbacks therefore
        // arrive off the UI thread, which is why showInternalErrorOnIpc posts its dialog.
        new Thread(() -> oegvatPlugin.executeStartAuthOpenId(
                uri.toString(),
                vdaEnvironment,
                true,
                true,
                false,
                true,
                this::showInternalErrorOnIpc,
                message -> {
                    // A message-style error is turned into an exception from its toString, so both
                    // failure paths share one handler.
                    showInternalErrorOnIpc(new UnexpectedErrorException(message.toString()));
                },
                referrer)).start();
    }

    @Override
    public void startActivityNoResult(Intent intent) {
        log.debug("startActivityNoResult: " + intent);
        startActivity(intent);
    }

    @Override
    public void setCookie(String url, String cookieValue) {
        log.warn("setCookie: Can't set cookie");
        // not implemented
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the plugin can finish steps it started through
        // startActivityForResult.
        oegvatPlugin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        // Fragments are added by tag without a container, and are found again by that tag in
        // getFragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().add(fragment, tag);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public Fragment getFragment(String tag) {
            return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void popBackStack(String name, int flags) {
        getSupportFragmentManager().popBackStack(name, flags);
    }

    @Override
    public void finishActivity() {
        // Lets the plugin close this activity once the flow is complete.
        finish();
    }

    /**
     * Show an internal error dialog
     */
    public void showInternalErrorOnIpc(Throwable t) {
        // The dialog always shows fixed title and message resources, and the passed throwable is
        // not displayed. It cannot be cancelled, so only OK closes it, and OK also finishes the
        // activity.
        runOnUiThread(() -> {
                    new AlertDialog.Builder(this)
                            .setTitle(at.prilara.oegvat.R.string.ipc_error_title)
                            .setMessage(at.prilara.oegvat.R.string.ipc_error_message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                this.finish();
                            })
                            .show();
                }
        );
    }

}
