/*
 * Connects Cordova JavaScript calls to an MdsPlugin instance, and also acts as that instance's
 * MdsDelegate for work on the Android UI. pluginInitialize builds the MdsPlugin once. Until that
 * has succeeded, execute rejects every call; after it, execute runs a device capability and
 * integrity check that must pass once, then sends the lower-cased action name to a handler. Most
 * handlers read options from the first argument on Cordova's thread pool, then call MdsPlugin with
 * success and error handlers that send a JSON result to the same CallbackContext. Activity starts,
 * cookies, fragments and URL loads that MdsPlugin asks for go through the Cordova activity and web
 * view, and activity results go back to MdsPlugin on the thread pool.
 */
package at.prilara.cordova.mds;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.exception.general.ExceptionUtils;
import at.prilara.mds.MdsDelegate;
import at.prilara.mds.MdsPlugin;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class BindingLibMdsPlugin extends CordovaPlugin implements MdsDelegate {

    private static final Logger log = LoggerFactory.getLogger(BindingLibMdsPlugin.class);

    /**
     * Stays false if the MdsPlugin constructor throws, so every later execute call reports "Not
     * initialized" instead of reaching a null mdsPlugin.
     */
    private boolean initialized = false;
    /**
     * Set only after a check passes and never reset here, so a passing check runs once per plugin
     * instance, while a failing one is tried again on the next call.
     */
    private boolean deviceChecked = false;

    private MdsPlugin mdsPlugin;

    private Context context;

    @Override
    protected void pluginInitialize() {
        context = this.cordova.getActivity().getApplicationContext();
        try {
            mdsPlugin = new MdsPlugin(context, cordova.getActivity(), this);
            // Reached only when the constructor returned without throwing.
            initialized = true;
        } catch (Exception e) {
            log.error("BindingLibMdsPlugin could not be initialized", e);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

        log.info("execute action: " + action + ", arguments: " + args + ", Callback ID: " + callbackContext.getCallbackId());

        if (action == null) {
            // The reason goes to the JavaScript side through the error callback before false is
            // returned to Cordova.
            errorHandler(callbackContext).error(new IllegalArgumentException("Action is null"));
            return false;
        }

        if (!initialized) {
            errorHandler(callbackContext).error(new IllegalArgumentException("Not initialized"));
            return false;
        }

        // The device check runs before dispatch, so even an unknown action triggers it, and a
        // failing check reports its own exception instead of the unknown-action error.
        if (!checkDevice(callbackContext, action)) return false;

        // Matching is case-insensitive with a fixed English locale, so "StartAuth" and "startauth"
        // both reach startAuth whatever the device locale is.
        switch (action.toLowerCase(Locale.ENGLISH)) {
            case "startauth":
                startAuth(args, callbackContext);
                break;
            case "hasbinding":
                hasBinding(callbackContext);
                break;
            case "createbinding":
                createBinding(args, callbackContext);
                break;
            case "destroybinding":
                destroyBinding(callbackContext);
                break;
            case "destroysession":
                destroySession(callbackContext);
                break;
            default:
                errorHandler(callbackContext).error(new IllegalArgumentException("Action: " + action));
                return false;
        }
        // true only means the action was accepted; its result arrives later through the callback.
        return true;
    }

    private boolean checkDevice(final CallbackContext callbackContext, final String action) {
        if (deviceChecked)
            return true;

        try {
            mdsPlugin.performCapabilityAndIntegrityCheck();
            deviceChecked = true;
            return true;
        } catch (Exception e) {
            log.error("checkDevice failed, destroying binding", e);
            // MdsPlugin clears its state before the error is reported, and deviceChecked stays
            // false.
            mdsPlugin.executeDestroyAfterDeviceCheck();
            errorHandler(callbackContext).error(e);
            return false;
        }
    }

    private void destroyBinding(final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            // The final flag is always false here; no argument from JavaScript can change it.
            mdsPlugin.executeDestroyBinding(errorHandler(callbackContext), successHandler(callbackContext), false);
        });
    }

    private void destroySession(final CallbackContext callbackContext) {
        // Cookie removal is asynchronous, so success is sent only from this callback once removal
        // has finished; the Boolean result is ignored, so success is sent even when nothing was
        // removed.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                try {
                    successHandler(callbackContext).success(new JSONObject().put("success", true));
                } catch (JSONException e) {
                    // Sends an empty object so the callback is still completed if building the
                    // JSON fails.
                    successHandler(callbackContext).success(new JSONObject());
                }
            }
        });
    }

    private void createBinding(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            // Each value falls back to a fixed German default text when the first argument has no
            // such key.
            String qrPrompt = getQrPromptFromArgs(args);
            String qrTitle = getQrTitleFromArgs(args);
            mdsPlugin.executeCreateBinding(qrTitle, qrPrompt, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void hasBinding(final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            mdsPlugin.executeHasBinding(errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void startAuth(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            // URL and challenge share a fallback: with args ["abc"], getJSONObject(0) throws, so
            // both become "abc".
            String challengeUrl = getUrlFromArgs(args);
            String challenge = getChallengeFromArgs(args);
            String appName = getAppNameFromArgs(args);
            boolean doNotLoadUrl = getDoNotLoadUrlFromArgs(args);
            mdsPlugin.executeStartAuth(challenge, challengeUrl, appName, doNotLoadUrl, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    /**
     * Reads "challenge" from the first argument object, then falls back to the first element as a
     * string; with an empty array both attempts throw and null is returned.
     */
    private String getChallengeFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getString("challenge");
        } catch (Throwable t) {
            log.error("getChallengeFromArgs failed for " + args, t);
            try {
                log.info("getChallengeFromArgs returning getString(0) for " + args);
                return args.getString(0);
            } catch (JSONException e) {
                log.error("getChallengeFromArgs failed for fallback too, returning null");
                return null;
            }
        }
    }

    private String getAppNameFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getString("appName");
        } catch (Throwable t) {
            log.error("getAppNameFromArgs failed for " + args, t);
            // A missing appName gives a fixed default name instead of null.
            return "SPB App";
        }
    }

    private String getQrPromptFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getString("qrPrompt");
        } catch (Throwable t) {
            log.error("getQrPromptFromArgs failed for " + args, t);
            return "Bitte QR-Code des Serviceportal scannen";
        }
    }

    private String getQrTitleFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getString("qrTitle");
        } catch (Throwable t) {
            log.error("getQrTitleFromArgs failed for " + args, t);
            return "Bindung erstellen";
        }
    }

    private String getUrlFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getString("url");
        } catch (Throwable t) {
            log.error("getUrlFromArgs failed for " + args, t);
            try {
                log.info("getUrlFromArgs returning getString(0) for " + args);
                return args.getString(0);
            } catch (JSONException e) {
                log.error("getUrlFromArgs failed for fallback too, returning null");
                return null;
            }
        }
    }

    private boolean getDoNotLoadUrlFromArgs(JSONArray args) {
        try {
            // A missing key or a non-object first argument gives false.
            return args.getJSONObject(0).getBoolean("doNotLoadUrl");
        } catch (Throwable t) {
            log.error("getDoNotLoadUrlFromArgs failed for " + args, t);
            return false;
        }
    }

    /**
     * A new handler is built for each call; it completes the Cordova callback with the JSON object
     * given by MdsPlugin.
     */
    private JsonObjectSuccess successHandler(final CallbackContext callbackContext) {
        return message -> {
            log.debug("successHandler for Callback ID: " + callbackContext.getCallbackId() + ", message: " + message);
            callbackContext.success(message);
        };
    }

    private at.prilara.common.Error errorHandler(final CallbackContext callbackContext) {
        return throwable -> {
            // ExceptionUtils turns the throwable into JSON, so JavaScript receives an object
            // rather than a plain message.
            JSONObject message = ExceptionUtils.toJson(throwable);
            log.error("errorHandler for Callback ID: " + callbackContext.getCallbackId() + ", message: " + message, throwable);
            callbackContext.error(message);
        };
    }

    @Override
    public void startActivityNoResult(Intent intent) {
        log.debug("startActivityNoResult: " + intent);
        // No request code is registered, so onActivityResult is not called for this activity.
        cordova.getActivity().startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        log.debug("startActivityForResult: " + requestCode + ", " + intent);
        // Registers this plugin so that Cordova routes the result to onActivityResult; it must
        // happen before the activity is started.
        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void setCookie(String url, String cookie) {
        log.debug("setCookie: " + url);
        // Stored in the web view's own cookie manager, so pages loaded in that web view send it.
        webView.getCookieManager().setCookie(url, cookie);
    }

    @Override
    public void showFragment(@NonNull final Fragment fragment, @NonNull final String tag, final boolean addToBackStack) {
        log.debug("showFragment");
        // The fragment is added by tag without a container view id.
        FragmentTransaction fragmentTransaction = cordova.getActivity().getSupportFragmentManager().beginTransaction().add(fragment, tag);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        // Allows the commit even after the activity state was saved; the transaction may then be
        // lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public Fragment getFragment(String tag) {
        // Returns null when no fragment has that tag.
        return cordova.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void popBackStack(String name, int flags) {
        cordova.getActivity().getSupportFragmentManager().popBackStack(name, flags);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        log.debug("onActivityResult: " + requestCode + ", " + resultCode + ", " + intent);
        // MdsPlugin handles the result on the thread pool rather than on the thread that delivered
        // it.
        cordova.getThreadPool().submit(() -> {
            mdsPlugin.onActivityResult(requestCode, resultCode, intent);
        });
    }

    @Override
    public void loadUrl(final String url) {
        log.debug("loadUrl: " + url);

        // WebView calls must run on the UI thread, and this method is reached from the thread
        // pool, so the load is posted there.
        cordova.getActivity().runOnUiThread(() -> {
            webView.loadUrl(url);
        });
    }
}
