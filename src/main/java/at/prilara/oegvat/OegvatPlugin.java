/*
 * Connects a host app, reached through OegvatDelegate, to the binding client, the SAML and OpenID
 * auth clients, the VDA component adapters and the device checks, and reports results through
 * Error and JsonObjectSuccess callbacks, with binding data turned into JSON. The public
 * constructor builds and wires the key stores, factories and adapters. The package-private
 * constructors either take the collaborators from the caller or set up only the device checks.
 * Flows that leave the app for a VDA app or the QR scanner put their error handler, request kind
 * and resume callback into one shared ActivityCallbackStorage before the launch. The host must
 * forward onActivityResult, which routes by request code and then either resumes the stored work
 * on a new thread or sends the failure to the stored error handler.
 */
package at.prilara.oegvat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.authclient.AuthClient;
import at.prilara.authclient.Delegate;
import at.prilara.bindingclient.BindingClient;
import at.prilara.bindingclient.PreferencesRevocationTokenStorage;
import at.prilara.bindingclient.RevocationTokenStorage;
import at.prilara.common.AppIdService;
import at.prilara.common.AuthSelection;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.BindingInformation;
import at.prilara.common.ContextAdapter;
import at.prilara.common.DeviceContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.QRScannerActivity;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.BindingDoesNotExistException;
import at.prilara.common.exception.detail.CameraPermissionDeniedException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.detail.VdaAlreadyActivatedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.common.exception.general.BindingClientException;
import at.prilara.common.exception.general.SignatureException;
import at.prilara.common.exception.general.UnsupportedDeviceException;
import at.prilara.common.exception.general.VdaResultException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.common.log.ContextLoggingInitializer;
import at.prilara.common.log.LogbackConfig;
import at.prilara.common.log.LoggingInitializer;
import at.prilara.common.log.StandardLogbackConfig;
import at.prilara.oegvat.openid.AndroidDialogEidUiAdapter;
import at.prilara.oegvat.openid.EidasForBindingProcessStrategy;
import at.prilara.oegvat.openid.OpenIdBackToSpDelegate;
import at.prilara.oegvat.openid.OpenIdToCordovaDelegate;
import at.prilara.oegvat.openid.QrCallback;
import at.prilara.oegvat.vda.DemoVdaComponentAdapter;
import at.prilara.oegvat.vda.DeviceVdaPreferencesStore;
import at.prilara.utils.AndroidKeyStoreService;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.NullSignatureVerifier;
import at.prilara.utils.devicecapabilty.DeviceCapabilityCheck;
import at.prilara.utils.devicecapabilty.InitialCheckInfo;
import at.prilara.utils.deviceintegrity.DeviceIntegrityCheck;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OegvatPlugin {
    private static final Logger log = LoggerFactory.getLogger(OegvatPlugin.class);

    /**
     * RC_VDA_APP is the request code used for VDA app launches. onActivityResult handles this code
     * (4720) and RC_BARCODE, and logs any other code as unknown.
     */
    private static final int RC_VDA_APP = 4720;
    /**
     * These three codes are not passed to startActivityForResult here. They are stored in
     * activityCallbackStorage to tag which operation a VDA round trip belongs to, and
     * wrapVdaException chooses the exception type from them.
     */
    private static final int RC_VDA_APP_FOR_BINDING = 4712;
    private static final int RC_VDA_APP_FOR_SIGNATURE = 4713;
    private static final int RC_VDA_APP_FOR_AUTH = 4714;
    /**
     * Request code of the QR scanner launched for eIDAS binding; its result goes to
     * handleQrResult.
     */
    private static final int RC_BARCODE = 4801;

    /**
     * The selector singleton itself serves as the VDA adapter. This initializer runs in every
     * constructor, so even the device-check-only instance holds it, and the DEMO adapter
     * registered later in the public constructor is reached through the same object.
     */
    private final VdaComponentAdapter selectedVdaComponentAdapter = VdaComponentSelector.getInstance();

    private final LoggingInitializer loggingInitializer;
    private final OegvatDelegate delegate;
    private final BindingClientFactory bindingClientFactory;
    private final SamlClientFactory samlClientFactory;
    private final KeyStoreService bindingKeyStoreService;
    private final KeyStoreService demoVdaKeyStoreService;
    private final DeviceIntegrityCheck deviceIntegrityCheck;
    private final AppIdService appIdService;
    private final ContextAdapter contextAdapter;
    private final ActivityCallbackStorage activityCallbackStorage;
    private final RevocationTokenStorage revocationTokenStorage;

    private final VdaClientIpcCallback vdaClientIpcCallback;
    private final DeviceCapabilityCheck deviceCapabilityCheck;
    /**
     * Used for string resources, the QR scan intent, and saving or resetting the AuthSelection.
     */
    private Context context;

    /**
     * Builds the whole object graph from the Android context and activity: logging, key stores
     * with fixed aliases, device checks, the demo VDA adapter, and the SAML and binding client
     * factories, which share one HTTP client builder, UI adapter and VDA callback.
     */
    public OegvatPlugin(final Context context, final Activity activity, final OegvatDelegate delegate) {
        final LogbackConfig logbackConfig = new StandardLogbackConfig("LIB-BIND", "binding", "at.prilara");
        this.loggingInitializer = new ContextLoggingInitializer(context, logbackConfig);
        this.contextAdapter = new DeviceContextAdapter(context, "Digitales Amt");

        this.delegate = delegate;
        this.appIdService = new PreferencesAppIdService(context);
        this.activityCallbackStorage = new ActivityCallbackStorage();
        // The integrity check is built first because the capability check takes it, and both key
        // stores take the capability check.
        this.deviceIntegrityCheck = new DeviceIntegrityCheck(context, delegate);
        this.deviceCapabilityCheck = new DeviceCapabilityCheck(context, activity, deviceIntegrityCheck);
        // The demo VDA key store and the binding key store use separate key aliases, and both are
        // built with the same capability check.
        this.demoVdaKeyStoreService = new AndroidKeyStoreService(
            activity,
            deviceCapabilityCheck,
            "demo-vda-key",
            "demo-vda-key");
        this.bindingKeyStoreService = new AndroidKeyStoreService(
            activity,
            deviceCapabilityCheck,
            "binding-key",
            "binding-cert");

        // VDA app launches requested through this callback hand the VDA client to
        // activityCallbackStorage before the intent starts under RC_VDA_APP, so the result
        // handlers have it when the result comes back.
        this.vdaClientIpcCallback = (vdaClient, intent) -> {
            activityCallbackStorage.update(vdaClient);
            this.delegate.startActivityForResult(intent, RC_VDA_APP);
        };
        final JwtSignatureVerifier jwtSignatureVerifier = new NullSignatureVerifier();
        final HttpClientBuilder httpClientBuilder = new DefaultHttpClientBuilder();

        final DemoVdaComponentAdapter demoVdaComponentAdapter = new DemoVdaComponentAdapter(
            demoVdaKeyStoreService,
            new DeviceVdaPreferencesStore(context),
            this.contextAdapter);
        // Registers the demo adapter under DEMO in the shared selector returned by getInstance;
        // each construction of the plugin registers a new one.
        VdaComponentSelector.getInstance().add(VdaComponentSelector.Name.DEMO, demoVdaComponentAdapter);

        this.context = context;
        final AndroidDialogEidUiAdapter userInterfaceAdapter = new AndroidDialogEidUiAdapter(context, delegate);

        // The SAML factory is built first because the binding client factory takes it as a
        // dependency.
        this.samlClientFactory = new SamlClientFactory(bindingKeyStoreService, httpClientBuilder,
            vdaClientIpcCallback, userInterfaceAdapter, this.contextAdapter);
        this.revocationTokenStorage = new PreferencesRevocationTokenStorage(context);

        this.bindingClientFactory = new BindingClientFactory(
            httpClientBuilder,
            bindingKeyStoreService,
            appIdService,
            jwtSignatureVerifier,
            samlClientFactory,
            revocationTokenStorage,
            this.contextAdapter,
            userInterfaceAdapter,
            vdaClientIpcCallback);
    }

    /**
     * Takes the collaborators from the caller instead of building them. It still creates its own
     * callback storage and VDA callback, and builds the capability check without an activity.
     */
    OegvatPlugin(final OegvatDelegate delegate,
                 final BindingClientFactory bindingClientFactory,
                 final SamlClientFactory samlClientFactory,
                 final KeyStoreService bindingKeyStoreService,
                 final KeyStoreService demoVdaKeyStoreService,
                 final DeviceIntegrityCheck deviceIntegrityCheck,
                 final AppIdService appIdService,
                 final ContextAdapter contextAdapter,
                 final RevocationTokenStorage revocationTokenStorage,
                 final LoggingInitializer loggingInitializer) {

        this.loggingInitializer = loggingInitializer;
        this.delegate = delegate;
        this.appIdService = appIdService;
        this.activityCallbackStorage = new ActivityCallbackStorage();
        this.samlClientFactory = samlClientFactory;
        this.bindingClientFactory = bindingClientFactory;
        this.bindingKeyStoreService = bindingKeyStoreService;
        this.demoVdaKeyStoreService = demoVdaKeyStoreService;
        this.deviceIntegrityCheck = deviceIntegrityCheck;
        this.deviceCapabilityCheck = new DeviceCapabilityCheck(context, null, deviceIntegrityCheck);
        this.vdaClientIpcCallback = (vdaClient, intent) -> {
            activityCallbackStorage.update(vdaClient);
            this.delegate.startActivityForResult(intent, RC_VDA_APP);
        };
        this.contextAdapter = contextAdapter;
        this.revocationTokenStorage = revocationTokenStorage;
    }

    /**
     * Constructor that only sets up the context and the device checks.
     */
    OegvatPlugin(final Activity activity, final DeviceIntegrityCheck deviceIntegrityCheck, final DeviceCapabilityCheck deviceCapability) {
        // Keeps only the application context, not the activity itself. Among the public methods,
        // executeInitialCheck and executeExtendedCheck use nothing besides deviceCapabilityCheck
        // and the logger.
        this.context = activity.getApplicationContext();
        this.deviceIntegrityCheck = deviceIntegrityCheck;
        this.deviceCapabilityCheck = deviceCapability;
        // all other members are null
        this.delegate = null;
        this.loggingInitializer = null;
        this.appIdService = null;
        this.activityCallbackStorage = null;
        this.samlClientFactory = null;
        this.bindingClientFactory = null;
        this.bindingKeyStoreService = null;
        this.demoVdaKeyStoreService = null;
        this.vdaClientIpcCallback = null;
        this.contextAdapter = null;
        this.revocationTokenStorage = null;
    }

    /**
     * Runs the integrity check before the capability checks, so a failed integrity check means the
     * capability checks never run. Any exception from either check is rethrown wrapped as
     * UnsupportedDeviceException.
     */
    public void performCapabilityAndIntegrityCheck() throws Exception {
        try {
            deviceIntegrityCheck.checkIntegrity();
            deviceCapabilityCheck.performCapabilityChecks();
        } catch (Exception e) {
            throw UnsupportedDeviceException.build(e, contextAdapter);
        }
    }

    public void executeCreateBinding(final String url, final Error error, final JsonObjectSuccess success) {
        // Shortest form: binding through VDA with NO_AUTH and the default help text. The
        // dispatcher only consults the VDA when the header is not NO_AUTH, so this path starts the
        // binding without a VDA status query.
        executeCreateBinding(url, VdaHeader.NO_AUTH, VdaHelpTextHolder.DEFAULT, error, success);
    }

    public void executeCreateBinding(final String url, final VdaHeader vdaHeader, final VdaHelpTextHolder vdaHelpText,
                                     final Error error, final JsonObjectSuccess success) {
        log.debug("executeCreateBinding: " + url);
        // Defaults to ONLY_BIOMETRY and the VDA method, and keeps the caller's header and help
        // text.
        executeCreateBinding(url, AuthSelection.ONLY_BIOMETRY, BindingAuthMethod.VDA,
            vdaHeader, vdaHelpText, error, success);
    }

    public void executeCreateBinding(final String url, final AuthSelection authSelection,
                                     final VdaHeader vdaHeader, final VdaHelpTextHolder vdaHelpText,
                                     final Error error, final JsonObjectSuccess success) {
        log.debug("executeCreateBinding: " + url);
        executeCreateBinding(url, authSelection, BindingAuthMethod.VDA,
            vdaHeader, vdaHelpText, error, success);
    }

    /**
     * QR-code binding always uses ONLY_BIOMETRY, NO_AUTH and the default help text. It fails with
     * VdaAlreadyActivatedException if a VDA is already activated.
     */
    public void executeCreateQrBinding(String url, Error error, JsonObjectSuccess success) {
        executeCreateBinding(url, AuthSelection.ONLY_BIOMETRY, BindingAuthMethod.QR_CODE, VdaHeader.NO_AUTH,
            VdaHelpTextHolder.DEFAULT,
            error, success);
    }

    /**
     * Same defaults as the QR-code form but with the EIDAS method, which reads its QR code through
     * the scanner launched in executeCreateBindingAfterVdaStatusSuccessful.
     */
    public void executeCreateEidasBinding(final String url, final Error error, final JsonObjectSuccess success) {
        log.debug("executeCreateEidasBinding: " + url);
        executeCreateBinding(url, AuthSelection.ONLY_BIOMETRY, BindingAuthMethod.EIDAS, VdaHeader.NO_AUTH,
            VdaHelpTextHolder.DEFAULT,
            error, success);
    }

    public void executeCreateEidasBinding(final String url, final AuthSelection authSelection,
                                          final Error error, final JsonObjectSuccess success) {
        log.debug("executeCreateEidasBinding: " + url);
        executeCreateBinding(url, authSelection, BindingAuthMethod.EIDAS, VdaHeader.NO_AUTH,
            VdaHelpTextHolder.DEFAULT,
            error, success);
    }

    /**
     * Checks the VDA state before starting. With the VDA method and a header other than NO_AUTH,
     * it fails with VdaNotYetActivatedException if no VDA is activated; otherwise it asks the
     * adapter for its status and continues from the listener. QR_CODE or EIDAS while a VDA is
     * activated fails with VdaAlreadyActivatedException. Every other case continues at once on the
     * calling thread.
     */
    private void executeCreateBinding(final String url, final AuthSelection authSelection,
                                      final BindingAuthMethod authMethod, final VdaHeader vdaHeader,
                                      final VdaHelpTextHolder vdaHelpText,
                                      final Error error, final JsonObjectSuccess success) {
        log.debug("executeCreateBinding: {}, {}, {}, {}, {}", url, authSelection, authMethod, vdaHelpText, vdaHeader);

        // Failures of the status query are reported as BindingClientException; success continues
        // with the actual binding.
        final VdaComponentAdapter.StatusListener vdaStatusCallback = new VdaComponentAdapter.StatusListener() {
            @Override
            public void success() {
                executeCreateBindingAfterVdaStatusSuccessful(url, authSelection, authMethod, vdaHeader, vdaHelpText,
                    error, success);
            }

            @Override
            public void error(final Throwable e) {
                error.error(BindingClientException.build(e, contextAdapter));
            }
        };

        if (authMethod == BindingAuthMethod.VDA && vdaHeader != VdaHeader.NO_AUTH) {
            if (!selectedVdaComponentAdapter.isVdaActivated()) {
                error.error(BindingClientException.build(new VdaNotYetActivatedException(), contextAdapter));
            } else {
                // use VDA for binding
                selectedVdaComponentAdapter.queryVdaStatus(vdaStatusCallback);
            }
        } else {
            if (authMethod != BindingAuthMethod.VDA && selectedVdaComponentAdapter.isVdaActivated()) {
                error.error(BindingClientException.build(new VdaAlreadyActivatedException(), contextAdapter));
            } else {
                vdaStatusCallback.success();
            }
        }
    }

    private void executeCreateBindingAfterVdaStatusSuccessful(final String url, final AuthSelection authSelection,
                                                              final BindingAuthMethod authMethod, final VdaHeader vdaHeader,
                                                              final VdaHelpTextHolder vdaHelpText,
                                                              final Error error, final JsonObjectSuccess success) {
        // For eIDAS, the binding client calls this delegate with a value for the scanner prompt
        // and a callback. The scanner is launched under RC_BARCODE, and the callback is stored so
        // handleQrResult can resume it with the scanned string.
        final EidasForBindingProcessStrategy.Delegate eidasBindingDelegate = (eidasQrString, qrCallback) -> {
            final ScanOptions options = new ScanOptions();
            options.setPrompt(context.getString(R.string.qr_scanner_help_text_eu, eidasQrString));
            options.setOrientationLocked(false);
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            options.setCaptureActivity(QRScannerActivity.class);
            // The scanner is told not to show its own camera-permission dialog. handleQrResult
            // instead reports a missing permission when the result carries the
            // MISSING_CAMERA_PERMISSION extra.
            options.addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false);
            options.addExtra("BEEP_ENABLED", false);
            options.addExtra("QR_TITLE", context.getText(R.string.qr_scanner_header_title_eu).toString());

            final Intent intent = options.createScanIntent(context);
            delegate.startActivityForResult(intent, RC_BARCODE);
            activityCallbackStorage.store(qrCallback);
        };
        // The selection is persisted before the binding starts; executeDestroyBinding and
        // executeRevokeBinding reset it.
        authSelection.saveAuthSelection(context);
        final BindingClient bindingClient = bindingClientFactory.createBindingClientForNewBinding(vdaHeader, vdaHelpText,
            eidasBindingDelegate, authMethod, authSelection);
        // Stored before any client call, so a VDA app launched during binding has its failure
        // routed back to this error callback and wrapped as BindingClientException.
        activityCallbackStorage.store(error, RC_VDA_APP_FOR_BINDING);
        switch (authMethod) {
            case VDA:
                bindingClient.getBinding(url,
                    buildBindingClientSuccess(success, error),
                    buildBindingClientError(error));
                break;
            case QR_CODE:
                // QR-code and eIDAS bindings get a fresh app id before starting; the VDA path
                // keeps the current one.
                appIdService.generateNewAppId();
                bindingClient.getBindingWithQrCode(url, buildBindingClientSuccess(success, error),
                    buildBindingClientError(error));
                break;
            case EIDAS:
                appIdService.generateNewAppId();
                bindingClient.getBindingWithEidasQrCode(url, buildBindingClientSuccess(success, error),
                    buildBindingClientError(error));
                break;
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private Error buildBindingClientError(final Error error) {
        return new Error() {
            @Override
            public void error(final Throwable e) {
                log.warn("BindingClient error", e);
                error.error(e);
            }
        };
    }

    /**
     * Answers synchronously from stored binding information. When a binding exists it returns the
     * JSON from bindingInfoToJson; otherwise it returns an object whose only key is success set to
     * false.
     */
    public void executeHasBinding(final Error error, final JsonObjectSuccess success) {
        final BindingClient bindingClient = bindingClientFactory.createBindingClient();
        BindingInformation bindingInfo = bindingClient.getBindingInformation();
        try {
            if (bindingInfo != null) {
                success.success(bindingInfoToJson(bindingInfo));
            } else {
                success.success(new JSONObject().put("success", false));
            }

        } catch (JSONException e) {
            log.error("executeHasBinding: error", e);
            error.error(new InternalException(e));
        }
    }

    /**
     * Success returns the binding JSON, and a missing binding yields success false. The auth
     * selection is reset as soon as destroyBinding returns, not inside its callbacks.
     */
    public void executeDestroyBinding(final Error error, final JsonObjectSuccess success, final boolean revokeVda) {
        final BindingClient bindingClient = bindingClientFactory.createBindingClient();

        bindingClient.destroyBinding(revokeVda, buildBindingClientSuccess(success, error),
            buildNoBinding(success));
        AuthSelection.resetAuthSelection(context);
    }

    @SuppressWarnings("Convert2Lambda")
    private BindingClient.NoBinding buildNoBinding(final JsonObjectSuccess success) {
        return new BindingClient.NoBinding() {
            @Override
            public void noBinding() {
                log.debug("BindingClient noBinding");
                try {
                    success.success(new JSONObject().put("success", false));
                } catch (final JSONException e) {
                    success.success(new JSONObject());
                }
            }
        };
    }

    /**
     * Turns BindingInformation into JSON for the caller. A JSON failure goes to the error callback
     * as InternalException instead.
     */
    private BindingClient.Success buildBindingClientSuccess(JsonObjectSuccess success, Error error) {
        return bindingInformation -> {
            log.debug("BindingClient success: Got information {}", bindingInformation);
            try {
                JSONObject resultJson = bindingInfoToJson(bindingInformation);
                success.success(resultJson);
            } catch (final JSONException e) {
                error.error(new InternalException(e));
            }
        };
    }

    private JSONObject bindingInfoToJson(final BindingInformation info) throws JSONException {
        // A new formatter per call avoids sharing a SimpleDateFormat between threads. The pattern
        // gives default-zone time with milliseconds and a numeric offset such as +0100, and the
        // default locale can change the digits.
        final SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

        return new JSONObject()
            .put("success", true)
            .put("environment", info.getBindingEnvironment().getStringRepresentation())
            .put("subject", info.getSubject())
            .put("bindingServiceUrl", info.getBindingServiceUrl())
            .put("validFrom", formatter.format(info.getValidFrom()))
            .put("validTo", formatter.format(info.getValidTo()));
    }

    public void executeDestroyAfterDeviceCheck() {
        // Clears the VDA without reporting, then destroys the binding with the flag set to true.
        // Both binding callbacks ignore the outcome, so no result reaches any caller.
        selectedVdaComponentAdapter.destroySilently();
        final BindingClient bindingClient = bindingClientFactory.createBindingClient();
        bindingClient.destroyBinding(true, bindingInformation -> {
            // result ignored
        }, () -> {
            // no binding
        });
    }

    /**
     * Same as executeDestroyBinding but calls revokeBinding: the same JSON results, and the same
     * reset of the auth selection right after the call.
     */
    public void executeRevokeBinding(final Error error, final JsonObjectSuccess success, final boolean revokeVda) {
        final BindingClient bindingClient = bindingClientFactory.createBindingClient();

        bindingClient.revokeBinding(revokeVda, buildBindingClientSuccess(success, error),
            buildNoBinding(success));
        AuthSelection.resetAuthSelection(context);
    }

    public void executeStartAuth(final String url, final boolean openExternal, final Map<String, String> extraQueryParams,
                                 final boolean returnSuccessUrl,
                                 final Error error, final JsonObjectSuccess success) {
        // When prepareStartAuth returns false, it has already reported the missing binding to
        // error.
        if (!prepareStartAuth(error, success)) {
            return;
        }
        // The SAML client receives the caller's callbacks and flags directly; the plugin does not
        // wrap its results.
        final AuthClient samlClient = samlClientFactory.createSamlClientForJwtAuth(error, success, extraQueryParams, openExternal, returnSuccessUrl, this.delegate);
        samlClient.startAuth(url);
    }

    /**
     * Sets activity callbacks and checks for binding existence
     *
     * @param error   the error callback to be called in failure cases
     * @param success final success callback
     * @return true, if a binding information is present
     */
    private boolean prepareStartAuth(final Error error, final JsonObjectSuccess success) {
        // The error callback is stored only after the subject check passes. It is tagged with the
        // auth request code, so a failed VDA round trip comes back as AuthenticationException.
        BindingClient bindingClient = bindingClientFactory.createBindingClient();
        if (bindingClient.getBindingSubject() == null) {
            error.error(AuthenticationException.build(new BindingDoesNotExistException(), contextAdapter));
            return false;
        }
        activityCallbackStorage.store(error, RC_VDA_APP_FOR_AUTH);
        return true;
    }


    public void executeStartAuthOpenId(final String url, final VdaHeader vdaHeader, final boolean openExternal,
                                       boolean fromExtApp, final boolean hideConsent, final boolean returnSuccessUrl,
                                       final Error error, final JsonObjectSuccess success, final String callingPackageName) {
        // Unlike executeStartAuth, no existing binding is required. Whether a binding is currently
        // valid, and the current app id, are handed to the OpenID client instead.
        log.info("executeStartAuthOpenId: '{}', {}, {}, {}, {}, {}, '{}'", url, vdaHeader, openExternal, fromExtApp, hideConsent, returnSuccessUrl, callingPackageName);
        final Delegate openidDelegate = buildOpenIdDelegate(openExternal, returnSuccessUrl, fromExtApp, error, success, callingPackageName);

        final String bindingToken = appIdService.getCurrentAppId();

        final BindingClient bindingClient = bindingClientFactory.createBindingClient();
        final boolean hasActiveBinding = bindingClient.isBindingValidCurrently();
        final AuthClient openIdClient = samlClientFactory.createAuthClientForOpenId(hasActiveBinding, bindingToken, vdaHeader, openidDelegate, hideConsent, returnSuccessUrl);
        // The client's own error method is stored instead of the caller's error, so a failed VDA
        // round trip goes through the OpenID client, after being wrapped as
        // AuthenticationException.
        activityCallbackStorage.store(openIdClient::error, RC_VDA_APP_FOR_AUTH);
        openIdClient.startAuth(url);
    }

    private Delegate buildOpenIdDelegate(final boolean openExternal, final boolean returnSuccessUrl, final boolean fromExtApp,
                                         final Error error, final JsonObjectSuccess success, final String callingPackageName) {
        // Requests from another app get the back-to-SP delegate, which also receives the calling
        // package name; all other results go to the Cordova delegate.
        if (fromExtApp) {
            return new OpenIdBackToSpDelegate(delegate, returnSuccessUrl, openExternal, callingPackageName, contextAdapter, error, success);
        } else {
            return new OpenIdToCordovaDelegate(delegate, returnSuccessUrl, openExternal, contextAdapter, error, success);
        }
    }

    public void executeBindingKeyNeedsMigration201904(final Error error, final JsonObjectSuccess success) {
        try {
            final BindingClient bindingClient = bindingClientFactory.createBindingClient();
            // The migration answer is a boolean placed under the key success.
            success.success(new JSONObject().put("success", bindingClient.bindingKeyNeedsMigration201904()));
        } catch (JSONException e) {
            log.error("executeBindingKeyNeedsMigration201904: error", e);
            error.error(new InternalException(e));
        }
    }

    public void updateLogs() {
        // Reapplies logging through the stored LoggingInitializer.
        loggingInitializer.updateLogback();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only RC_BARCODE and RC_VDA_APP are handled. The per-operation codes are not used as
        // launch codes here, so a result under one of them would be logged as unknown.
        log.debug("onActivityResult: request {}, result {}, intent {}", requestCode, resultCode, intent);
        if (requestCode == RC_BARCODE) {
            // The barcode result is parsed whatever the result code, because a cancelled scan is
            // detected by empty contents.
            handleQrResult(resultCode, intent);
        } else if (requestCode == RC_VDA_APP) {
            // Any result other than RESULT_OK, including RESULT_CANCELED, is treated as a VDA
            // failure.
            if (resultCode != Activity.RESULT_OK) {
                errorAfterVdaCall(requestCode, resultCode, intent);
                return;
            }
            successAfterVdaCall(intent);
        } else {
            log.warn("onActivityResult: Unknown requestCode: {}", requestCode);
        }
    }

    private void handleQrResult(int resultCode, final Intent intent) {
        final ScanIntentResult result = ScanIntentResult.parseActivityResult(resultCode, intent);
        // Reads the callback stored by the eIDAS delegate; without it, the result is dropped with
        // only a warning.
        final QrCallback qrCallback = activityCallbackStorage.qrCallback;
        if (qrCallback == null) {
            log.warn("handleQrResult: Callback ({}) is null", qrCallback);
            return;
        }

        // Empty contents mean no code was read. A missing camera permission signalled by the
        // scanner extra becomes CameraPermissionDeniedException; anything else becomes
        // UserCancellationException.
        if (result.getContents() == null) {
            if (intent != null && intent.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
                qrCallback.error(new CameraPermissionDeniedException());
            } else {
                qrCallback.error(new UserCancellationException());
            }
            return;
        }
        try {
            final String qrCodeResult = result.getContents();
            log.debug("handleQrResult: Got {}", qrCodeResult);
            // resume on a separate thread, not on the one that called onActivityResult(...)
            new Thread(() -> qrCallback.resumeQrAuth(qrCodeResult)).start();
        } catch (Exception e) {
            qrCallback.error(new UnexpectedErrorException(e));
        }
    }

    private void errorAfterVdaCall(final int requestCode, final int resultCode, final Intent intent) {
        // The adapter maps the result code and intent to an exception and an inner cause. Both are
        // logged, but only the outer exception is wrapped and passed on.
        final VdaComponentAdapter.ExceptionContainer exceptionContainer = selectedVdaComponentAdapter.getExceptionForVdaResult(resultCode, intent);
        logVdaException(requestCode, resultCode, exceptionContainer.exception, exceptionContainer.innerException);
        callStoredErrorHandler(wrapVdaException(exceptionContainer.exception));
    }

    private void logVdaException(int requestCode, int resultCode, Exception realException, Exception innerException) {
        // Each part is null-safe: missing class names are logged as null and missing messages as a
        // dash.
        String cls = (realException != null) ? realException.getClass().getName() : null;
        String cls2 = (innerException != null) ? innerException.getClass().getName() : null;

        String msg = (realException != null) ? realException.getMessage() : "-";
        String innerMsg = (innerException != null) ? innerException.getMessage() : "-";
        log.warn("Error VDA Call {}, {}, {}, {}, {}, {}",
            requestCode, resultCode, cls, msg, cls2, innerMsg);
    }

    private Exception wrapVdaException(final Exception vdaException) {
        // Chooses the exception type from the request kind stored with the error handler. For
        // example, after prepareStartAuth stored RC_VDA_APP_FOR_AUTH (4714), a failed VDA call
        // reaches the caller as AuthenticationException.
        switch (activityCallbackStorage.vdaRequestCode) {
            case RC_VDA_APP_FOR_BINDING:
                return BindingClientException.build(vdaException, contextAdapter);
            case RC_VDA_APP_FOR_SIGNATURE:
                return SignatureException.build(vdaException, contextAdapter);
            case RC_VDA_APP_FOR_AUTH:
                return AuthenticationException.build(vdaException, contextAdapter);
            default:
                // unknown type of operation
                return vdaException;
        }
    }

    private void successAfterVdaCall(final Intent intent) {
        // The VDA app must return a data URI carrying a slcommand query parameter. A missing
        // intent, URI or parameter is reported as VdaResultException with code 1.
        final Uri uri = (intent != null) ? intent.getData() : null;
        final String slCommand = (uri != null) ? uri.getQueryParameter("slcommand") : null;
        if (intent == null || uri == null || slCommand == null) {
            log.warn("resumeVda: No result from VDA app");
            callStoredErrorHandler(new VdaResultException(1, new UnexpectedErrorException("No result")));
            return;
        }

        try {
            // The parameter is URL-safe Base64 and is decoded into text with the platform default
            // charset.
            final byte[] decoded = Base64.decode(slCommand, Base64.URL_SAFE);
            final String decodedRequest = new String(decoded, Charset.defaultCharset());

            final SlCommandProcessor slCommandProcessor = activityCallbackStorage.slCommandProcessor;
            // A missing processor is thrown into the catch below, so it takes the same
            // VdaResultException path as a decoding failure.
            if (slCommandProcessor != null) {
                // The processor resumes on a new thread, after a second decoding step when the
                // text is not yet JSON.
                new Thread(() -> slCommandProcessor.resume(decodeBase64UrlMaybe(decodedRequest))).start();
            } else {
                log.error("resumeVdaClient: activityCallbackStorage is null");
                throw new Exception("activityCallbackStorage is null");
            }
        } catch (Exception e) {
            log.warn("resumeVda: Error decoding slcommand", e);
            callStoredErrorHandler(new VdaResultException(1, new UnexpectedErrorException("No result", e)));
        }
    }

    private String decodeBase64UrlMaybe(final String value) {
        // Text containing an opening brace is taken as JSON already; anything else is decoded once
        // more as URL-safe Base64. So a slcommand whose first decoding yields Base64 text is
        // decoded twice, and one whose first decoding yields JSON is decoded once.
        if (!value.contains("{")) {
            // base64-url-decode
            final byte[] decoded = Base64.decode(value, Base64.URL_SAFE);
            return new String(decoded, Charset.defaultCharset());
        }
        return value;
    }

    private void callStoredErrorHandler(final Throwable e) {
        // Delivers to whatever handler the last flow stored; with none stored, the failure is only
        // logged.
        Error storedErrorHandler = activityCallbackStorage.errorHandler;
        if (storedErrorHandler != null) {
            storedErrorHandler.error(e);
        } else {
            log.warn("safeError failed: No activityCallbackStorage");
        }
    }

    /**
     * Runs the initial device check and passes its results as a JSON object
     * to the success callback.
     */
    public void executeInitialCheck(final Error error, final JsonObjectSuccess success) {
        // Runs synchronously and returns the four results of the initial check under keys named
        // after the InitialCheckInfo fields.
        InitialCheckInfo checks = deviceCapabilityCheck.performInitialCheck();
        try {
            log.info("executeInitialCheck returns {}", checks);
            success.success(new JSONObject()
                .put("isAttestationSupported", checks.isAttestationSupported)
                .put("isAuthPossible", checks.isAuthPossible)
                .put("isBootloaderClosed", checks.isBootloaderClosed)
                .put("isDeviceNotRooted", checks.isDeviceNotRooted));
        } catch (JSONException e) {
            log.error("executeInitialCheck: error", e);
            error.error(new InternalException(e));
        }
    }

    public void executeExtendedCheck(final Error error, final JsonObjectSuccess success) {
        // Asynchronous: the first callback sends the five results as JSON, and the second passes
        // the check's own exception to error without wrapping it.
        deviceCapabilityCheck.performExtendedCheck(
            (checks) -> {
                try {
                    log.info("executeExtendedCheck returns {}", checks);
                    success.success(new JSONObject()
                        .put("canGenerateKeyPair", checks.canGenerateKeyPair)
                        .put("canAuthUser", checks.canAuthUser)
                        .put("canCreateAttestation", checks.canCreateAttestation)
                        .put("canCreateCSR", checks.canCreateCSR)
                        .put("isAttestationValid", checks.isAttestationValid)
                    );
                } catch (JSONException e) {
                    log.error("executeExtendedCheck: error", e);
                    error.error(new InternalException(e));
                }
            },
            (checks) -> {
                log.error("executeInitialCheck: error", checks.exception);
                error.error(checks.exception);
            });
    }

}
