/*
 * Builds device checks, the binding key store, an app id service and the SAML and binding client
 * factories, then offers operations that create, query and destroy a device binding and start
 * challenge-signing authentication. Results go back through the caller's error and JSON success
 * callbacks. Binding creation takes two calls in order. executeCreateBinding saves the callbacks
 * in fields and launches a QR scanner through the delegate. onActivityResult with the matching
 * request code then reads a "url" from the scanned JSON and runs executeCreateQrBinding on a new
 * thread with the saved callbacks. Authentication first requires an existing, currently valid
 * binding, then either returns URL and cookie or has the delegate set the cookie and load the URL.
 */
package at.prilara.mds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.bindingclient.BindingClient;
import at.prilara.bindingclient.PreferencesRevocationTokenStorage;
import at.prilara.bindingclient.RevocationTokenStorage;
import at.prilara.common.AppIdService;
import at.prilara.common.BindingInformation;
import at.prilara.common.ContextAdapter;
import at.prilara.common.DeviceContextAdapter;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.QRScannerActivity;
import at.prilara.common.exception.detail.BindingDoesNotExistException;
import at.prilara.common.exception.detail.CameraPermissionDeniedException;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.common.exception.general.UnsupportedDeviceException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.common.log.ContextLoggingInitializer;
import at.prilara.common.log.LogbackConfig;
import at.prilara.common.log.MdsLogbackConfig;
import at.prilara.common.saml.SamlJwtAuthnStrategy;
import at.prilara.oegvat.BindingClientFactory;
import at.prilara.oegvat.DefaultHttpClientBuilder;
import at.prilara.oegvat.SamlClientFactory;
import at.prilara.utils.AndroidKeyStoreService;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.NullSignatureVerifier;
import at.prilara.utils.devicecapabilty.DeviceCapabilityCheck;
import at.prilara.utils.deviceintegrity.DeviceIntegrityCheck;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdsPlugin {
    private static final Logger log = LoggerFactory.getLogger(MdsPlugin.class);

    private final MdsDelegate delegate;
    private final AppIdService appIdService;
    /**
     * Key store for the binding key and certificate, shared by both client factories and by the
     * authentication strategy built in executeStartAuth.
     */
    private final KeyStoreService bindingKeyStoreService;
    private final ContextAdapter contextAdapter;
    private final Activity activity;

    private final SamlClientFactory samlClientFactory;
    private final BindingClientFactory bindingClientFactory;

    private final DeviceIntegrityCheck deviceIntegrityCheck;
    private final DeviceCapabilityCheck deviceCapabilityCheck;

    /**
     * Request code that ties the scanner launched in executeCreateBinding to onActivityResult; any
     * other code there is only logged.
     */
    private static final int RC_BARCODE = 4801;

    /**
     * Callbacks saved by executeCreateBinding for the scan result that arrives later through
     * onActivityResult; they are never cleared, only replaced by the next executeCreateBinding,
     * and stay null if no binding creation was started, which onActivityResult checks.
     */
    private at.prilara.common.Error errorForLater = null;
    private JsonObjectSuccess successForLater = null;

    // TODO this should be injected.
    private JwtSignatureVerifier initJwtSignatureVerifier(Context context) {
        return new NullSignatureVerifier();
    }

    /**
     * Construction order matters because each part takes earlier ones: the integrity check feeds
     * the capability check, that feeds the key store, the key store goes into both factories, and
     * the SAML client factory is itself passed into the binding client factory.
     */
    public MdsPlugin(Context context, Activity activity, MdsDelegate delegate) {
        this.activity = activity;

        // Setup logging
        LogbackConfig config = new MdsLogbackConfig("LIB-MDS", "mds", "at.prilara");
        new ContextLoggingInitializer(context, config);

        contextAdapter = new DeviceContextAdapter(context, "SPB App");
        this.delegate = delegate;

        appIdService = new PreferencesAppIdService(context);

        deviceIntegrityCheck = new DeviceIntegrityCheck(context, delegate);
        deviceCapabilityCheck = new DeviceCapabilityCheck(context, activity, deviceIntegrityCheck);

        // The binding key and certificate are kept under the aliases "binding-key" and
        // "binding-cert".
        bindingKeyStoreService = new AndroidKeyStoreService(activity, deviceCapabilityCheck, "binding-key", "binding-cert");

        JwtSignatureVerifier jwtSignatureVerifier = initJwtSignatureVerifier(context);

        // One HTTP client builder instance is shared by both factories.
        HttpClientBuilder httpClientBuilder = new DefaultHttpClientBuilder();

        samlClientFactory = new SamlClientFactory(
                bindingKeyStoreService,
                httpClientBuilder,
                null,
                null,
                contextAdapter
        );

        RevocationTokenStorage revocationTokenStorage = new PreferencesRevocationTokenStorage(context);

        // Needs the SAML client factory built above, so that one must be created first.
        bindingClientFactory = new BindingClientFactory(
                httpClientBuilder,
                bindingKeyStoreService,
                appIdService,
                jwtSignatureVerifier,
                samlClientFactory,
                revocationTokenStorage,
                contextAdapter,
                null,
                null
        );
    }

    // Constructor with injected dependencies
    MdsPlugin(
            MdsDelegate delegate,
            BindingClientFactory bindingClientFactory,
            SamlClientFactory samlClientFactory,
            KeyStoreService bindingKeyStoreService,
            DeviceIntegrityCheck deviceIntegrityCheck,
            AppIdService appIdService,
            ContextAdapter contextAdapter
    ) {
        // With a null activity, the vibration step in onActivityResult fails inside its catch-all
        // and is skipped.
        this.activity = null;
        this.delegate = delegate;
        this.appIdService = appIdService;

        this.samlClientFactory = samlClientFactory;
        this.bindingClientFactory = bindingClientFactory;

        this.bindingKeyStoreService = bindingKeyStoreService;
        this.deviceIntegrityCheck = deviceIntegrityCheck;
        // The capability check gets a null context and activity here and wraps only the injected
        // integrity check.
        this.deviceCapabilityCheck = new DeviceCapabilityCheck(null, null, deviceIntegrityCheck);
        this.contextAdapter = contextAdapter;
    }

    // Constructor with only the device checks injected
    MdsPlugin(
            Activity activity,
            DeviceIntegrityCheck deviceIntegrityCheck,
            DeviceCapabilityCheck capabilityCheck
    ) {
        // All other fields are null, so performCapabilityAndIntegrityCheck is the one operation
        // that has what it needs; on failure it passes a null context adapter to the exception
        // builder.
        this.activity = activity;
        this.deviceIntegrityCheck = deviceIntegrityCheck;
        this.deviceCapabilityCheck = capabilityCheck;

        this.delegate = null;
        this.appIdService = null;
        this.samlClientFactory = null;
        this.bindingClientFactory = null;
        this.bindingKeyStoreService = null;
        this.contextAdapter = null;
    }

    /**
     * Checks the integrity of the device and all capabilities
     *
     * @throws Exception UnsupportedDeviceException - if anything is not okay
     */
    public void performCapabilityAndIntegrityCheck() throws Exception {
        log.debug("performCapabilityAndIntegrityCheck");
        // Integrity is checked first, so a failure there skips the capability checks; any
        // exception from either is rethrown wrapped as an unsupported-device exception.
        try {
            deviceIntegrityCheck.checkIntegrity();
            deviceCapabilityCheck.performCapabilityChecks();
        } catch (Exception e) {
            throw UnsupportedDeviceException.build(e, contextAdapter);
        }
    }

    /**
     * Destroy any binding present.
     */
    public void executeDestroyAfterDeviceCheck() {
        // Passes true for the flag that executeDestroyBinding calls revokeVda, and both outcome
        // callbacks are empty, so no result reaches anyone.
        BindingClient bindingClient = bindingClientFactory.createBindingClient();
        bindingClient.destroyBinding(true, bindingInfo -> {
        }, () -> {
        });
    }

    /**
     * Maps the no-binding case to {"success": false} on the success callback; if building that
     * fails, an empty object is sent instead, so success is called either way.
     */
    private BindingClient.NoBinding buildNoBinding(JsonObjectSuccess success) {
        return () -> {
            log.debug("BindingClient noBinding");
            try {
                success.success(new JSONObject().put("success", false));
            } catch (JSONException e) {
                success.success(new JSONObject());
            }
        };
    }

    /**
     * On success the binding information is converted by bindingInfoToJson; a JSON failure is sent
     * to the error callback as an InternalException and success is not called.
     */
    private BindingClient.Success buildBindingClientSuccess(JsonObjectSuccess success, at.prilara.common.Error error) {
        return bindingInfo -> {
            log.debug("BindingClient success: Got information {}", bindingInfo);
            try {
                success.success(bindingInfoToJson(bindingInfo));
            } catch (JSONException e) {
                error.error(new InternalException(e));
            }
        };
    }

    private JSONObject bindingInfoToJson(BindingInformation info) throws JSONException {
        // A new formatter per call keeps it out of shared state, which matters because binding
        // results can arrive on the thread started in onActivityResult; output is local time with
        // milliseconds and a numeric offset in the device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

        // The same shape is returned by creation, destruction and executeHasBinding: success true,
        // environment, subject, service URL, and validity start and end as formatted strings.
        return new JSONObject()
                .put("success", true)
                .put("environment", info.getBindingEnvironment().getStringRepresentation())
                .put("subject", info.getSubject())
                .put("bindingServiceUrl", info.getBindingServiceUrl())
                .put("validFrom", formatter.format(info.getValidFrom()))
                .put("validTo", formatter.format(info.getValidTo()));
    }

    /**
     * Uses a fixed German scanner title and hands off to the four-argument overload.
     */
    public void executeCreateBinding(String qrPrompt, at.prilara.common.Error error, JsonObjectSuccess success) {
        log.debug("executeCreateBinding: '{}'", qrPrompt);
        executeCreateBinding("Bindung erstellen", qrPrompt, error, success);
    }

    public void executeCreateBinding(String qrTitle, String qrPrompt, at.prilara.common.Error error, JsonObjectSuccess success) {
        log.debug("executeCreateBinding: '{}', '{}'", qrTitle, qrPrompt);
        // If a second call comes before the first scan returns, it replaces these callbacks, so
        // the first caller never hears back.
        errorForLater = error;
        successForLater = success;

        // The scanner accepts only QR codes and leaves orientation unlocked; its own
        // missing-permission dialog and beep are turned off, and onActivityResult reads a
        // MISSING_CAMERA_PERMISSION extra from the result to report denial.
        ScanOptions opt = new ScanOptions();
        opt.setPrompt(qrPrompt);
        opt.setOrientationLocked(false);
        opt.setDesiredBarcodeFormats("QR_CODE");
        opt.setCaptureActivity(QRScannerActivity.class);
        opt.addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false);

        opt.addExtra("BEEP_ENABLED", false);

        // Pass the custom title to the QR scanner activity
        opt.addExtra("QR_TITLE", qrTitle);

        Intent intent = opt.createScanIntent(activity);

        // Launched through the delegate, so the host must forward the result to onActivityResult
        // for either callback to fire.
        delegate.startActivityForResult(intent, RC_BARCODE);
    }

    /**
     * Runs on the thread started in onActivityResult and reports through the same wrappers as
     * binding destruction: binding JSON on success, the unchanged exception on error.
     */
    void executeCreateQrBinding(String url, at.prilara.common.Error error, JsonObjectSuccess success) {
        log.debug("executeCreateQrBinding: " + url);
        BindingClient bindingClient = bindingClientFactory.createBindingClientForMdsBinding();

        // A new app id is generated before the binding request is started.
        appIdService.generateNewAppId();

        bindingClient.getBindingWithQrCode(
                url,
                buildBindingClientSuccess(success, error),
                buildBindingClientError(error)
        );
    }

    /**
     * Logs the failure and forwards the exception unchanged.
     */
    private at.prilara.common.Error buildBindingClientError(at.prilara.common.Error error) {
        return exception -> {
            log.warn("BindingClient error", exception);
            error.error(exception);
        };
    }

    /**
     * Works synchronously on the calling thread: a null binding information gives {"success":
     * false}, otherwise the full binding JSON; only a JSON failure reaches the error callback.
     */
    public void executeHasBinding(at.prilara.common.Error error, JsonObjectSuccess success) {
        log.debug("executeHasBinding");
        BindingClient bindingClient = bindingClientFactory.createBindingClient();

        BindingInformation bindingInformation = bindingClient.getBindingInformation();

        try {
            if (bindingInformation != null) {
                success.success(bindingInfoToJson(bindingInformation));
            } else {
                success.success(new JSONObject().put("success", false));
            }
        } catch (JSONException e) {
            log.error("executeHasBinding: error", e);
            error.error(new InternalException(e));
        }
    }

    /**
     * Defaults doNotLoadUrl to false, so the delegate sets the cookie and loads the URL.
     */
    public void executeStartAuth(String challenge, String challengeUrl, String appName,
                                 at.prilara.common.Error error, JsonObjectSuccess success) {
        executeStartAuth(challenge, challengeUrl, appName, false, error, success);
    }

    public void executeStartAuth(String challenge, String challengeUrl, String appName, boolean doNotLoadUrl,
                                 at.prilara.common.Error error, JsonObjectSuccess success) {
        log.debug("executeStartAuth: " + challengeUrl + ", " + challenge + ", " + doNotLoadUrl);
        BindingClient bindingClient = bindingClientFactory.createBindingClient();

        // Two preconditions, each reported as an authentication exception and ending the call: a
        // binding subject must exist, then the binding must be valid at this moment.
        if (bindingClient.getBindingSubject() == null) {
            error.error(AuthenticationException.build(new BindingDoesNotExistException(), contextAdapter));
            return;
        }

        if (!bindingClient.isBindingValidCurrently()) {
            error.error(AuthenticationException.build(new CertificateException("Binding invalid"), contextAdapter));
            return;
        }

        // Given the same error callback, this completion strategy declines POST and artifact
        // completion and reports cookie completion as an error.
        SamlCompletionStrategy emptyCompletionStrategy = new MdsSamlCompletionStrategy(error, contextAdapter);
        SamlJwtAuthnStrategy samlJwtAuthnStrategy = new SamlJwtAuthnStrategy(
                bindingKeyStoreService, error, contextAdapter, emptyCompletionStrategy
        );

        log.debug("executeStartAuth: calling signChallenge");
        // In doNotLoadUrl mode the caller gets {"success": true, "url", "cookie"}; otherwise the
        // success callback is never called and the result is the page the delegate loads.
        SamlJwtAuthnStrategy.SignChallengeCallback signChallengeCallback = (url, cookie) -> {
            if (doNotLoadUrl) {
                // Just return the URL + cookie to the caller, which handles loading itself
                log.info("executeStartAuth: DoNotLoadUrl=true");
                try {
                    success.success(new JSONObject()
                            .put("success", true)
                            .put("url", url.toString())
                            .put("cookie", cookie.toString())
                    );
                } catch (JSONException e) {
                    log.error("executeStartAuth: error", e);
                    error.error(new InternalException(e));
                }
            } else {
                // Standard behaviour, set the cookie + load the URL
                log.info("executeStartAuth: Calling setCookie and loadUrl for " + url.toString());
                // The cookie is set before the load starts so it is present for that URL's
                // request.
                delegate.setCookie(url.toString(), cookie.toString());
                delegate.loadUrl(url.toString());
            }
        };

        // HttpUrl.get throws IllegalArgumentException for a malformed challengeUrl, which reaches
        // the caller directly instead of the error callback.
        samlJwtAuthnStrategy.signChallenge(challenge, HttpUrl.get(challengeUrl), appName,
                signChallengeCallback
        );
    }

    public void executeDestroyBinding(at.prilara.common.Error error, JsonObjectSuccess success, boolean revokeVda) {
        log.debug("executeDestroyBinding");

        BindingClient bindingClient = bindingClientFactory.createBindingClient();
        // revokeVda is passed through; an existing binding's information comes back as binding
        // JSON, and no binding gives {"success": false}, both on the success callback.
        bindingClient.destroyBinding(
                revokeVda,
                buildBindingClientSuccess(success, error),
                buildNoBinding(success)
        );
    }

    /**
     * Only results for RC_BARCODE are handled; others get a warning and no callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != RC_BARCODE) {
            log.warn("onActivityResult: Unknown requestCode: {}", requestCode);
            return;
        }

        ScanIntentResult result = ScanIntentResult.parseActivityResult(resultCode, intent);
        // Null contents means no code was scanned: the permission extra chooses between a
        // camera-permission error and a user-cancellation error, and with no saved callback only a
        // warning is logged.
        if (result.getContents() == null) {
            // Cancelled
            if (intent != null && intent.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
                if (errorForLater != null) {
                    errorForLater.error(new CameraPermissionDeniedException());
                } else {
                    log.warn("onActivityResult: No error callback to report camera permission denied");
                }
            } else {
                if (errorForLater != null) {
                    errorForLater.error(new UserCancellationException());
                } else {
                    log.warn("onActivityResult: No error callback to report user cancellation");
                }
            }
            return;
        }
        log.debug("onActivityResult: Got " + result.getContents());

        // Vibrates only once a scan actually returned contents.
        vibrateIgnoringErrors();

        try {
            // The scanned text must be a JSON object with a string member "url"; plain text or a
            // missing or non-string "url" throws here and is reported as an
            // UnexpectedErrorException.
            JSONObject jo = new JSONObject(new JSONTokener(result.getContents()));
            String url = jo.getString("url");

            // Create the binding on a separate thread
            new Thread(() -> executeCreateQrBinding(url, errorForLater, successForLater)).start();

        } catch (Exception e) {
            // Only parse failures arrive here; errors inside the started thread go through the
            // binding client callbacks, and with no saved error callback the failure is dropped.
            if (errorForLater != null) {
                errorForLater.error(new UnexpectedErrorException(e));
            }
        }
    }

    /**
     * Vibrates for 200 ms and swallows any failure, such as a null activity or a missing
     * permission, so the scan result is still processed.
     */
    private void vibrateIgnoringErrors() {
        try {
            @SuppressLint("ServiceCast") Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(200);
            }
        } catch (Throwable ignored) {
        }
    }
}
