/*
 * Connects Cordova JavaScript calls to an OegvatPlugin instance and serves as its OegvatDelegate.
 * pluginInitialize creates the OegvatPlugin with the activity as its first two arguments. execute
 * then refreshes its logs, runs a device check that must pass once, and sends the action name,
 * matched case-insensitively, to a handler; "startauth" and "createauth" share one. Handlers run
 * on Cordova's thread pool and read options from the first argument object, silently using
 * defaults when a key is missing or has the wrong type. Cookies are written both to the web view
 * and to the default java.net CookieManager, and destroySession clears both stores, so requests
 * made through java.net and through the web view see the same session.
 */
package at.prilara.cordova.plugin;

import android.content.Intent;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import at.prilara.common.AuthSelection;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.general.ExceptionUtils;
import at.prilara.oegvat.OegvatDelegate;
import at.prilara.oegvat.OegvatPlugin;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class BindingLibPlugin extends CordovaPlugin implements OegvatDelegate {

    private static final Logger log = LoggerFactory.getLogger(BindingLibPlugin.class);
    /**
     * Assigned in pluginInitialize; onActivityResult checks it for null before use.
     */
    private OegvatPlugin oegvatPlugin;
    /**
     * Set only once a device check passes; after a failure the check runs again on the next call.
     */
    private boolean deviceChecked = false;

    @Override
    protected void pluginInitialize() {
        oegvatPlugin = new OegvatPlugin(cordova.getActivity(), cordova.getActivity(), this);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Runs on every call, before the null-action check, so it needs pluginInitialize to have
        // run.
        oegvatPlugin.updateLogs();
        log.info("execute action: {}, arguments: {}, Callback ID: {}", action, args, callbackContext.getCallbackId());

        if (action == null) {
            errorHandler(callbackContext).error(new IllegalArgumentException("Action is null"));
            return false;
        }

        // Checked before dispatch, so an unknown action still triggers the one-time device check.
        if (!checkDevice(callbackContext, action)) return false;

        switch (action.toLowerCase(Locale.ENGLISH)) {
            case "startauth":
            // Both names reach the same handler with the same argument parsing.
            case "createauth":
                startAuth(args, callbackContext);
                break;
            case "startauthopenid":
                startAuthOpenId(args, callbackContext);
                break;
            case "createbinding":
                createBinding(args, callbackContext);
                break;
            case "createqrbinding":
                createQrBinding(args, callbackContext);
                break;
            case "createeidasbinding":
                createEidasBinding(args, callbackContext);
                break;
            case "hasbinding":
                hasBinding(callbackContext);
                break;
            case "destroybinding":
                destroyBinding(args, callbackContext);
                break;
            case "destroysession":
                destroySession(callbackContext);
                break;
            case "bindingkeyneedsmigration201904":
                bindingKeyNeedsMigration201904(callbackContext);
                break;
            case "initialcheck":
                initialCheck(callbackContext);
                break;
            case "extendedcheck":
                extendedCheck(callbackContext);
                break;
            default:
                errorHandler(callbackContext).error(new IllegalArgumentException("Action: " + action));
                return false;
        }
        // true only means the action was accepted; results arrive later through the callback.
        return true;
    }

    private void bindingKeyNeedsMigration201904(CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            oegvatPlugin.executeBindingKeyNeedsMigration201904(errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private boolean checkDevice(final CallbackContext callbackContext, final String action) {
        if (deviceChecked)
            return true;

        try {
            oegvatPlugin.performCapabilityAndIntegrityCheck();
            deviceChecked = true;
            return true;
        } catch (Exception e) {
            log.error("checkDevice failed, destroying VDA, binding", e);
            // OegvatPlugin clears its state before the failure is reported, and deviceChecked
            // stays false.
            oegvatPlugin.executeDestroyAfterDeviceCheck();
            errorHandler(callbackContext).error(e);
            return false;
        }
    }

    private void destroySession(final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            // With a null callback nothing waits for the web view cookies to be removed before
            // success is sent below.
            CookieManager.getInstance().removeAllCookies(null);
            try {
                // The java.net store is cleared only when the default handler is a
                // java.net.CookieManager, as installed by setCookie; any other handler is left
                // untouched.
                if (CookieHandler.getDefault() instanceof java.net.CookieManager) {
                    java.net.CookieManager cookieManager = (java.net.CookieManager) CookieHandler.getDefault();
                    cookieManager.getCookieStore().removeAll();
                }
            } catch (Throwable t) {
                // A failure here is only logged; success is still reported below.
                log.error("destroySession failed", t);
            }

            try {
                successHandler(callbackContext).success(new JSONObject().put("success", true));
            } catch (JSONException e) {
                // Sends an empty object so the callback is still completed if building the JSON
                // fails.
                successHandler(callbackContext).success(new JSONObject());
            }
        });
    }

    private void destroyBinding(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            // revokeVda defaults to false when missing, so JavaScript must ask for revocation
            // explicitly.
            boolean revokeVda = getRevokeVdaFromArgs(args);
            oegvatPlugin.executeDestroyBinding(errorHandler(callbackContext), successHandler(callbackContext), revokeVda);
        });
    }

    private void hasBinding(final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            oegvatPlugin.executeHasBinding(errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void createQrBinding(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            String url = getUrlFromArgs(args);
            oegvatPlugin.executeCreateQrBinding(url, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void createBinding(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            String url = getUrlFromArgs(args);
            // moavda, helpTextId and authSelection each fall back to their own default on their
            // own, so a partial options object still creates a binding.
            VdaHeader vdaHeader = getMoaVdaFromArgs(args);
            VdaHelpTextHolder helpText = getHelpTextFromArgs(args);
            AuthSelection authSelection = getAuthSelectionFromArgs(args);
            oegvatPlugin.executeCreateBinding(url, authSelection, vdaHeader, helpText, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void createEidasBinding(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            String url = getUrlFromArgs(args);
            AuthSelection authSelection = getAuthSelectionFromArgs(args);
            oegvatPlugin.executeCreateEidasBinding(url, authSelection, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void startAuth(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            String url = getUrlFromArgs(args);
            boolean openExternal = getOpenExternalFromArgs(args);
            boolean returnSuccessUrl = getReturnSuccessUrl(args);
            // Extra query parameters come from a nested object; when it is missing, an empty map
            // is passed.
            Map<String, String> extraQueryParams = getExtraQueryParamsFromArgs(args);
            oegvatPlugin.executeStartAuth(url, openExternal, extraQueryParams, returnSuccessUrl, errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void startAuthOpenId(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            String url = getUrlFromArgs(args);
            boolean openExternal = getOpenExternalFromArgs(args);
            boolean returnSuccessUrl = getReturnSuccessUrl(args);
            VdaHeader vdaHeader = getMoaVdaFromArgs(args);
            boolean fromExtApp = getFromExtAppFromArgs(args);
            String callingPackageName = getCallingPackageNameFromArgs(args);
            boolean hideConsent = getHideConsentFromArgs(args);
            oegvatPlugin.executeStartAuthOpenId(url, vdaHeader, openExternal, fromExtApp, hideConsent, returnSuccessUrl, errorHandler(callbackContext), successHandler(callbackContext), callingPackageName);
        });
    }

    private void initialCheck(final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            oegvatPlugin.executeInitialCheck(errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private void extendedCheck(final CallbackContext callbackContext) {
        cordova.getThreadPool().submit(() -> {
            oegvatPlugin.executeExtendedCheck(errorHandler(callbackContext), successHandler(callbackContext));
        });
    }

    private Map<String, String> getExtraQueryParamsFromArgs(JSONArray args) {
        try {
            // Copies each key of the nested object as a string: {"extraQueryParams":{"a":"1"}}
            // gives {a=1}. Any exception, even for a single key, throws away the pairs already
            // collected and returns an empty map.
            JSONObject container = args.getJSONObject(0).getJSONObject("extraQueryParams");
            Iterator<String> keyIterator = container.keys();
            Map<String, String> params = new HashMap<>();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String value = container.getString(key);
                params.put(key, value);
            }
            return params;
        } catch (Throwable t) {
            return new HashMap<>();
        }
    }

    private boolean getRevokeVdaFromArgs(JSONArray args) {
        try {
            // Like the other boolean readers, this gives false for a missing key or a non-object
            // first argument.
            return args.getJSONObject(0).getBoolean("revokeVda");
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean getOpenExternalFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getBoolean("openExternal");
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean getReturnSuccessUrl(JSONArray args) {
        try {
            return args.getJSONObject(0).getBoolean("returnSuccessUrl");
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean getFromExtAppFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getBoolean("fromExtApp");
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean getHideConsentFromArgs(JSONArray args) {
        try {
            return args.getJSONObject(0).getBoolean("hideConsent");
        } catch (Throwable t) {
            return false;
        }
    }

    private String getUrlFromArgs(JSONArray args) {
        try {
            // Unlike the MDS plugin, this has no fallback to a plain string argument; a missing
            // url gives null.
            return args.getJSONObject(0).getString("url");
        } catch (Throwable t) {
            return null;
        }
    }

    private VdaHeader getMoaVdaFromArgs(JSONArray args) {
        try {
            return VdaHeader.valueOf(args.getJSONObject(0).getInt("moavda"));
        } catch (Throwable t) {
            // A missing or non-integer moavda passes -1 to VdaHeader.valueOf, so its meaning is
            // whatever VdaHeader assigns to -1.
            return VdaHeader.valueOf(-1);
        }
    }

    private VdaHelpTextHolder getHelpTextFromArgs(JSONArray args) {
        try {
            int number = args.getJSONObject(0).getInt("helpTextId");
            return new VdaHelpTextHolder(number);
        } catch (Throwable t) {
            // Used when helpTextId is missing or not an integer.
            return VdaHelpTextHolder.DEFAULT;
        }
    }

    private AuthSelection getAuthSelectionFromArgs(JSONArray args) {
        try {
            String auth = args.getJSONObject(0).getString("authSelection");
            // Case-insensitive: "PINONLY" gives ONLY_PIN and "biometryandpin" gives
            // BIOMETRY_AND_PIN; any other text, or a missing key, gives ONLY_BIOMETRY.
            if ("pinOnly".equalsIgnoreCase(auth))
                return AuthSelection.ONLY_PIN;
            if ("biometryAndPin".equalsIgnoreCase(auth))
                return AuthSelection.BIOMETRY_AND_PIN;
            return AuthSelection.ONLY_BIOMETRY;
        } catch (Throwable t) {
            return AuthSelection.ONLY_BIOMETRY;
        }
    }

    private String getCallingPackageNameFromArgs(JSONArray args) {
        try {
            String callingPackageName = args.getJSONObject(0).getString("callingPackageName");
            // The text "null" is treated the same as a missing key and becomes Java null.
            return Objects.equals(callingPackageName, "null") ? null : callingPackageName;
        } catch (Throwable t) {
            return null;
        }
    }

    private at.prilara.common.Error errorHandler(final CallbackContext callbackContext) {
        return throwable -> {
            // ExceptionUtils turns the throwable into JSON, so JavaScript receives a structured
            // error object.
            JSONObject message = ExceptionUtils.toJson(throwable);
            log.error("errorHandler for Callback ID: " + callbackContext.getCallbackId() + ", message: " + message, throwable);
            callbackContext.error(message);
        };
    }

    private JsonObjectSuccess successHandler(final CallbackContext callbackContext) {
        return message -> {
            // Logged at info level with placeholders, so every result appears in the log.
            log.info("successHandler for Callback ID: {}, message: {}", callbackContext.getCallbackId(), message);
            callbackContext.success(message);
        };
    }

    @Override
    public void finishActivity() {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        log.debug("onActivityResult: request {}, result {}, intent {}", requestCode, resultCode, intent);

        // Unlike the MDS plugin, the result is handled on the calling thread, not on the thread
        // pool.
        if (oegvatPlugin != null)
            oegvatPlugin.onActivityResult(requestCode, resultCode, intent);
        else
            log.warn("Can't call oegvatPlugin, is null");
    }

    @Override
    public void startActivityNoResult(Intent intent) {
        // FLAG_ACTIVITY_NEW_DOCUMENT lets Android open the target as a separate document task.
        cordova.getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
    }

    @Override
    public void setCookie(String url, String cookie) {
        webView.getCookieManager().setCookie(url, cookie);
        // also store the cookie in the default java.net cookie handler
        try {
            // Installs a new java.net.CookieManager as the process-wide default whenever the
            // current handler is of another type, replacing that handler.
            if (!(CookieHandler.getDefault() instanceof java.net.CookieManager)) {
                CookieHandler.setDefault(new java.net.CookieManager());
            }

            java.net.CookieManager cookieManager = (java.net.CookieManager) CookieHandler.getDefault();

            // Wraps the cookie as a Set-Cookie response header so that CookieManager.put stores it
            // as if url had sent it; a malformed url makes URI.create throw, which is logged after
            // the web view cookie was already set.
            Map<String, List<String>> headerMap = new HashMap<>();
            List<String> headerValue = new ArrayList<>();
            headerValue.add(cookie);
            headerMap.put("Set-Cookie", headerValue);
            cookieManager.put(URI.create(url), headerMap);
        } catch (Throwable t) {
            log.error("setCookie failed", t);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Registers this plugin so that Cordova routes the result to onActivityResult; it must
        // come before the start.
        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void showFragment(@NonNull final Fragment fragment, @NonNull final String tag, final boolean addToBackStack) {
        // The fragment is added by tag without a container view id.
        FragmentTransaction fragmentTransaction = cordova.getActivity().getSupportFragmentManager().beginTransaction().add(fragment, tag);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        // Commits even after the activity state was saved; the transaction may then be lost if the
        // activity is recreated.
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
}
