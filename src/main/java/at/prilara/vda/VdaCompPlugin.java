package at.prilara.vda;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.common.AppIdService;
import at.prilara.common.ContextAdapter;
import at.prilara.common.DeviceContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.IpcCallback;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClient;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.VdaAlreadyActivatedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.prilara.common.exception.general.SignatureException;
import at.prilara.common.exception.general.VdaResultException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.common.log.ContextLoggingInitializer;
import at.prilara.common.log.LogbackConfig;
import at.prilara.common.log.LoggingInitializer;
import at.prilara.common.log.StandardLogbackConfig;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaCompPlugin {

    private static final int RC_VDA_SIGNATURE = 7;

    private static final Logger log = LoggerFactory.getLogger(VdaCompPlugin.class);
    private final LoggingInitializer loggingInitializer;
    private final ContextAdapter contextAdapter;
    private final PluginDelegate delegate;

    private static final int RC_VDA_ACTIVATE = 5;
    private static final int RC_VDA_DEACTIVATE = 6;

    private static final int RC_VDA_RESET_PASSWORD = 4;

    private static final int RC_VDA_PUSH = 8;
    private static final int RC_VDA_OPEN_SIGNATURES = 9;
    private final ActivityCallbackStorage activityCallbackStorage;
    private final AppIdService appIdService;
    private final VdaClientIpcCallback vdaClientIpcCallback;
    // Adapter provided by the VdaComponentSelector
    private final VdaComponentAdapter selectedVdaComponentAdapter = VdaComponentSelector.getInstance();

    /**
     * Constructor for use with cordova, ctor automatically registers an LanroTiaVdaComponentAdapter
     *
     * @param context
     * @param delegate used to start activities for result
     */
    public VdaCompPlugin(Context context, PluginDelegate delegate) {
        LogbackConfig logbackConfig = new StandardLogbackConfig("LIB-BIND", "binding", "at.prilara");
        loggingInitializer = new ContextLoggingInitializer(context, logbackConfig);
        contextAdapter = new DeviceContextAdapter(context, "Digitales Amt");
        this.delegate = delegate;
        appIdService = new PreferencesAppIdService(context);
        activityCallbackStorage = new ActivityCallbackStorage();
        vdaClientIpcCallback = (vdaClientToStore, intent) -> {
            activityCallbackStorage.update(vdaClientToStore);
            this.delegate.startActivityForResultIpc(intent, RC_VDA_SIGNATURE);
        };
        LanroTiaVdaComponentAdapter lanrotiaVdaComponentAdapter = new LanroTiaVdaComponentAdapter(context, appIdService, contextAdapter);
        VdaComponentSelector.getInstance().add(VdaComponentSelector.Name.LANROTIA, lanrotiaVdaComponentAdapter);
    }

    /**
     * Package scoped constructor that takes its collaborators directly
     *
     * @param contextAdapter        contextAdapter
     * @param delegate              plugin delegate
     * @param appIdService          appId service
     * @param loggingInitializer    logging initializer
     */
    VdaCompPlugin(ContextAdapter contextAdapter, PluginDelegate delegate, AppIdService appIdService,
                  LoggingInitializer loggingInitializer) {
        this.loggingInitializer = loggingInitializer;
        this.contextAdapter = contextAdapter;
        this.delegate = delegate;
        this.appIdService = appIdService;
        activityCallbackStorage = new ActivityCallbackStorage();
        vdaClientIpcCallback = (vdaClientToStore, intent) -> {
            activityCallbackStorage.update(vdaClientToStore);
            this.delegate.startActivityForResultIpc(intent, RC_VDA_SIGNATURE);
        };
    }

    /**
     * Method to be called whenever log config changed
     */
    public void updateLogs() {
        loggingInitializer.updateLogback();
    }

    /**
     * This call can be used to determine whether VdaComponentAdapter is supported by the device
     *
     * @param error   error handler
     * @param success success handler, receives { "success": true or false }
     */
    public void executeDeviceSupported(Error error, JsonObjectSuccess success) {
        try {
            boolean isSupported = selectedVdaComponentAdapter.isDeviceSupported();
            JSONObject result = new JSONObject().put("success", isSupported);
            success.success(result);
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    /**
     * This call can be used to activate VDA. Signals an error if the VDA is already activated,
     * otherwise generates a new app id and starts the Vda activation.
     *
     * @param environment environment to activate the VDA for
     * @param error error handler
     * @param success success handler
     */
    public void executeActivateVda(String environment, VdaHelpTextHolder helpTextHolder, Error error, JsonObjectSuccess success) {
        if (selectedVdaComponentAdapter.isVdaActivated()) {
            error.error(new VdaResultException(2, new VdaAlreadyActivatedException()));
            return;
        }
        appIdService.generateNewAppId();
        activityCallbackStorage.store(error, success);
        selectedVdaComponentAdapter.activate(environment, helpTextHolder,
                intent -> {
                    delegate.startActivityForResultIpc(intent, RC_VDA_ACTIVATE);
                }, () -> safeActivateVdaSuccess(error, success));
    }

    private void safeActivateVdaSuccess(Error error, JsonObjectSuccess success) {
        try {
            success.success(new JSONObject()
                    .put("success", true)
                    .put("environment", selectedVdaComponentAdapter.getEnvironment()));
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    private void safeDeactivateVdaSuccess(Error error, JsonObjectSuccess success) {
        try {
            success.success(new JSONObject()
                    .put("success", true));
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    /**
     * This call returns the VdaEnvironment VDA is running in
     *
     * @param error   error handler
     * @param success success handler, receives the environment
     */
    public void executeVdaEnvironment(Error error, JsonObjectSuccess success) {
        if (!selectedVdaComponentAdapter.isVdaActivated()) {
            error.error(new VdaResultException(6, new VdaNotYetActivatedException()));
            return;
        }
        VdaComponentAdapter.VdaEnvironment environment = selectedVdaComponentAdapter.getEnvironment();
        log.debug("executeGetVdaEnvironment: return " + environment);
        try {
            JSONObject result = new JSONObject().put("success", true).put("environment", environment.name());
            success.success(result);
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    /**
     * This call can be used to deactivate the Vda; the adapter may start an activity for result
     * to do so.
     *
     * @param error   error handler
     * @param success success handler
     */
    public void executeDeactivateVda(Error error, JsonObjectSuccess success) {
        activityCallbackStorage.store(error, success);
        IpcCallback ipcCallback = intent -> delegate.startActivityForResultIpc(intent, RC_VDA_DEACTIVATE);
        selectedVdaComponentAdapter.deactivate(ipcCallback,
                () -> safeDeactivateVdaSuccess(error, success));
    }

    /**
     * This call can be used to remove a VdaOnlineComponent binding without the VDA Communication taking place
     *
     * @param error   error handler
     * @param success success handler
     */
    public void executeDestroyVda(Error error, JsonObjectSuccess success) {
        try {
            selectedVdaComponentAdapter.destroySilently();
            success.success(new JSONObject().put("success", true));
        } catch (JSONException e) {
            success.success(new JSONObject());
        }
    }

    /**
     * This call returns the contract type of the VDA contract.
     *
     * @param error   error handler
     * @param success success handler
     */
    public void executeVdaContractType(Error error, JsonObjectSuccess success) {
        selectedVdaComponentAdapter.getVdaContractInfoV4(
                (errCode, contractType, x509, givenName, surname, hasPhoneNumber, validTo, canUpgradeToIdAustriaFull, username, serialNumber, serialNumberHex, renewable) -> {
                    try {
                        success.success(new JSONObject().put("success", true).put("type", contractType));
                    } catch (JSONException e) {
                        log.error("executeVdaContractType: error", e);
                        error.error(new InternalException(e));
                    }
                });
    }

    /**
     * This call returns the information of the VDA contract, such as type, holder names,
     * certificate and validity.
     *
     * @param error   error handler
     * @param success success handler
     */
    public void executeVdaContractInfo(Error error, final JsonObjectSuccess success) {
        selectedVdaComponentAdapter.getVdaContractInfoV4((errCode, contractType, certificate, firstname, surname, hasPhoneNumber, validTo, canUpgradeToIdAustriaFull, username, serialNumber, serialNumberHex, renewable) -> {
            try {
                JSONObject result = new JSONObject().put("success", true).put("errorCode", errCode)
                        .put("type", contractType)
                        .put("firstname", firstname)
                        .put("surname", surname)
                        .put("certificate", certificate)
                        .put("hasPhoneNumber", hasPhoneNumber)
                        .put("canUpgradeToIdAustriaFull", canUpgradeToIdAustriaFull)
                        .put("username", username)
                        .put("serialNumber", serialNumber)
                        .put("serialNumberHex", serialNumberHex)
                        .put("renewable", renewable);
                if (validTo != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                    String timeInISO8601 = simpleDateFormat.format(validTo);
                    result.put("validTo", timeInISO8601);
                }
                success.success(result);
            } catch (JSONException e) {
                log.error("executeVdaContractType: error", e);
                error.error(new InternalException(e));
            }
        });
    }

    /**
     * Passes the result back to javascript
     * { "success": true,
     *   "status": status,
     *   "validTo": date, if known
     * }
     * @param error - the error handler
     * @param success - the success handler
     */
    public void executeVdaEidRegistrationStatus(Error error, JsonObjectSuccess success) {
        VdaComponentAdapter.EidRegistrationStatusCallback callback = (status, validTo) -> {
            try {
                JSONObject result = new JSONObject()
                        .put("success", true)
                        .put("status", status);
                if (validTo != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                    String timeInISO8601 = simpleDateFormat.format(validTo);
                    result.put("validTo", timeInISO8601);
                }
                success.success(result);
            } catch (JSONException e) {
                log.error("executeVdaEidRegistrationStatus: error", e);
                error.error(new InternalException(e));
            }
        };
        selectedVdaComponentAdapter.getEidRegistrationStatus(callback);
    }

    /**
     * This call starts the reset password process of the Vda.
     *
     * @param error   error handler
     * @param success success handler
     */
    public void executeResetPassword(boolean bindingExists, String otp, Error error, JsonObjectSuccess success) {
        activityCallbackStorage.store(error, success);
        selectedVdaComponentAdapter.resetPassword(bindingExists, otp,
                intent -> {
                    delegate.startActivityForResultIpc(intent, RC_VDA_RESET_PASSWORD);
                });

    }

    /**
     * This call checks the VDA status and then starts a signature with the given SL2 command.
     *
     * @param sl2Command                 SL2 command as JSON string
     * @param signatureButtonLabelHolder - SignatureButtonLabelHolder, defines the label on the VDAapp's signature button
     * @param helpTextHolder             help text displayed in VDAapp
     * @param error                      error handler
     * @param success                    success handler
     */
    public void executeCreateSignature(String sl2Command, SignatureButtonLabelHolder signatureButtonLabelHolder,
                                       VdaHelpTextHolder helpTextHolder, Error error, JsonObjectSuccess success) {
        if (!selectedVdaComponentAdapter.isVdaActivated()) {
            error.error(SignatureException.build(new VdaNotYetActivatedException(), contextAdapter));
        } else {
            selectedVdaComponentAdapter.queryVdaStatus(new VdaComponentAdapter.StatusListener() {
                @Override
                public void success() {
                    try {
                        activityCallbackStorage.store(error, success);
                        JSONObject jsonObject = new JSONObject(sl2Command);
                        SlCommandProcessor vdaClient = createVdaClient(success, error, signatureButtonLabelHolder, helpTextHolder);
                        vdaClient.start(jsonObject);
                    } catch (JSONException e) {
                        log.error("executeCreateSignature: error", e);
                        error.error(SignatureException.build(new InternalException(e), contextAdapter));
                    }
                }

                @Override
                public void error(Throwable cause) {
                    error.error(SignatureException.build(cause, contextAdapter));
                }
            });
        }
    }

    /**
     * This call queries the status of the VdaComponent and reports whether it is activated
     * and its status query succeeded.
     *
     * @param error   error handler
     * @param success success handler
     */
    public void executeVdaStatus(Error error, JsonObjectSuccess success) {
        try {
            boolean isActivated = selectedVdaComponentAdapter.isVdaActivated();
            JSONObject successJson = new JSONObject().put("success", isActivated);
            JSONObject successJsonFail = new JSONObject().put("success", false);
            if (!isActivated) {
                success.success(successJson);
            } else {
                selectedVdaComponentAdapter.queryVdaStatus(new VdaComponentAdapter.StatusListener() {
                    @Override
                    public void success() {
                        success.success(successJson);
                    }

                    @Override
                    public void error(Throwable exception) {
                        success.success(successJsonFail);
                    }
                });
            }
        } catch (JSONException e) {
            log.error("executeVdaStatus: error", e);
            error.error(new InternalException(e));
        }
    }


    /**
     * Sets the push token on the VDA component.
     *
     * @param pushToken the push token
     * @param error   error handler
     * @param success success handler
     */
    public void setPushToken(String pushToken, Error error, JsonObjectSuccess success) {
        try {
            selectedVdaComponentAdapter.setPushId(pushToken);
            success.success((new JSONObject().put("success", true)));
        } catch (JSONException e) {
            log.error("setPushToken: error", e);
            error.error(new InternalException(e));
        }
    }

    public void showVdaOpenSignatures(VdaHelpTextHolder helpTextHolder, Error error, JsonObjectSuccess success) {
        activityCallbackStorage.store(error, success);
        selectedVdaComponentAdapter.showSignatureScreen(helpTextHolder, intent -> delegate.startActivityForResultIpc(intent, RC_VDA_OPEN_SIGNATURES));
    }

    /**
     * This call hands the received push data to the VDA component, which may start the VDA app.
     *
     * @param data The data received in the push message
     * @param error   error handler
     * @param success success handler
     */
    public void handleVdaPush(String data, Error error, JsonObjectSuccess success) {
        activityCallbackStorage.store(error, success);
        selectedVdaComponentAdapter.handlePush(data, intent -> delegate.startActivityForResultIpc(intent, RC_VDA_PUSH));
    }

    /**
     * This call enables or disables push for the VDA component.
     *
     * @param enablePush      whether push should be enabled
     * @param error           error handler
     * @param success success handler
     */
    public void activateVdaPush(boolean enablePush, Error error, JsonObjectSuccess success) {
        activityCallbackStorage.store(error, success);
        VdaComponentAdapter.PushActivationCallback pushActivationCallback = new VdaComponentAdapter.PushActivationCallback() {
            @Override
            public void success() {
                try {
                    success.success(new JSONObject().put("success", true));
                } catch (JSONException e) {
                    error.error((new InternalException(e)));
                }
            }

            @Override
            public void error(int resultCode, Exception pluginException) {
                error.error(new VdaResultException(resultCode, pluginException));
            }
        };
        selectedVdaComponentAdapter.activatePush(enablePush, pushActivationCallback);

    }

    /**
     * factory method to create the vda client
     *
     * @param success
     * @param error
     * @param signatureButtonLabelHolder
     * @param vdaHelpTextHolder
     * @return a {@link SlCommandProcessor} instance
     */
    protected SlCommandProcessor createVdaClient(JsonObjectSuccess success, Error error, SignatureButtonLabelHolder signatureButtonLabelHolder, VdaHelpTextHolder vdaHelpTextHolder) {
        VdaToCordovaPluginDelegate delegate = new VdaToCordovaPluginDelegate(success, error);
        return new VdaClient(delegate, contextAdapter, vdaClientIpcCallback, signatureButtonLabelHolder, vdaHelpTextHolder);
    }

    /**
     * Callback from the corresponding cordova plugin activity.
     *
     * @param requestCode - the code sent with the start-intent
     * @param resultCode  - the code the intent receiving activity had set
     * @param intent      - the intent issued from the receiving activity
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log.debug(String.format("onActivityResult: request %d, result %d, intent %s", requestCode, resultCode, intent));
        switch (requestCode) {
            case RC_VDA_ACTIVATE:
            case RC_VDA_RESET_PASSWORD:
            case RC_VDA_PUSH:
            case RC_VDA_OPEN_SIGNATURES:
                if (resultCode >= 0) {
                    if ((requestCode == RC_VDA_OPEN_SIGNATURES || requestCode == RC_VDA_PUSH) && resultCode == 5) {
                        callStoredSuccessHandler(true, resultCode);
                        return;
                    }
                    VdaComponentAdapter.ExceptionContainer container = selectedVdaComponentAdapter.getExceptionForVdaResult(resultCode, intent);
                    logVdaException(requestCode, resultCode, container.exception, container.innerException);
                    callStoredErrorHandler(new VdaResultException(resultCode, container.exception));
                } else {
                    callStoredSuccessHandler(true, resultCode);
                }
                break;
            case RC_VDA_DEACTIVATE:
                callStoredSuccessHandler(resultCode < 0, resultCode);

                break;
            case RC_VDA_SIGNATURE:
                if (resultCode >= 0) {
                    VdaComponentAdapter.ExceptionContainer container = selectedVdaComponentAdapter.getExceptionForVdaResult(resultCode, intent);
                    logVdaException(requestCode, resultCode, container.exception, container.innerException);
                    callStoredErrorHandler(SignatureException.build(container.exception, contextAdapter));
                } else {
                    successAfterVdaCall(intent, resultCode);
                }
                break;
            default:
                log.error("onActivityResult: Unknown requestCode: " + requestCode);
                break;
        }
    }

    private void logVdaException(int requestCode, int resultCode, Exception exceptionResult, Exception innerException) {
        String exceptionClazz = exceptionResult != null ? exceptionResult.getClass().getName() : null;
        String innerExceptionClazz = innerException != null ? innerException.getClass().getName() : null;
        String exceptionMsg = exceptionResult != null ? exceptionResult.getMessage() : "-";
        String innerMsg = innerException != null ? innerException.getMessage() : "-";
        log.error(String.format("Error VDA Call %d, %d, %s, %s, %s, %s", requestCode, resultCode, exceptionClazz, exceptionMsg, innerExceptionClazz, innerMsg));
    }

    private void successAfterVdaCall(Intent intent, int resultCode) {
        Uri data = intent != null ? intent.getData() : null;
        String container = data != null ? data.getQueryParameter("slcommand") : null;
        if (intent == null || data == null || container == null) {
            log.error("successAfterVdaCall: No result from VDA app");
            callStoredErrorHandler(new VdaResultException(1, new UnexpectedErrorException("No result")));
            return;
        }
        try {
            byte[] raw = Base64.decode(container, Base64.URL_SAFE);
            String decoded = new String(raw, Charset.defaultCharset());
            SlCommandProcessor storedVdaClient = activityCallbackStorage.slCommandProcessor;
            if (storedVdaClient == null) {
                log.error("successAfterVdaCall: activityCallbackStorage is null");
                throw new Exception("activityCallbackStorage is null");
            }
            new Thread(() ->
                    storedVdaClient.resume(decodeBase64UrlMaybe(decoded))
            ).start();
        } catch (Exception e) {
            log.error("successAfterVdaCall: Error decoding slcommand", e);
            callStoredErrorHandler(new VdaResultException(1, new UnexpectedErrorException("No result")));
        }
    }

    // Decodes the container as URL-safe Base64 unless it already looks like JSON
    private String decodeBase64UrlMaybe(String container) {
        if (!container.contains("{")) {
            byte[] raw = Base64.decode(container, Base64.URL_SAFE);
            return new String(raw, Charset.defaultCharset());
        }
        return container;
    }

    private void callStoredErrorHandler(Throwable exception) {
        Error storedErrorHandler = activityCallbackStorage.error;
        if (storedErrorHandler != null) {
            storedErrorHandler.error(exception);
        } else {
            log.error("callStoredErrorHandler failed: No activityCallbackStorage");
        }
    }

    private void callStoredSuccessHandler(Object valueForSuccess, int resultCode) {
        JsonObjectSuccess storedSuccessHandler = activityCallbackStorage.success;
        if (storedSuccessHandler != null) {
            try {
                JSONObject result = new JSONObject()
                        .put("success", valueForSuccess)
                        .put("environment", selectedVdaComponentAdapter.getEnvironment())
                        .put("resultCode", resultCode);
                storedSuccessHandler.success(result);
            } catch (JSONException e) {
                callStoredErrorHandler(new InternalException(e));
            }
        } else {
            log.error("callStoredSuccessHandler failed: No activityCallbackStorage");
        }
    }

    public void onNewIntent(Intent intent, String callingPackage) {

        String intentAction = intent.getAction();
        Uri data = intent.getData();
        log.debug("onNewIntent: " + data);

        if (data == null || data.getHost() == null || !isAllowedUriHost(data)) {
            log.error("onNewIntent: data not set, or host not allowed: " + data);
            return;
        }
        if (isSignatureRequest(data)) {
            log.debug("onNewIntent: starting signature");
            String slcommand = data.getQueryParameter("slcommand");
            String returnUrl = data.getQueryParameter("returnUrl");
            startSignatureForServiceApp(slcommand, returnUrl);
        }
    }

    private boolean isSignatureRequest(Uri data) {
        Set<String> paramNames = data.getQueryParameterNames();
        if (paramNames.contains("slcommand") && paramNames.contains("returnUrl")) {
            return true;
        }
        return false;
    }

    private boolean isAllowedUriHost(Uri data) {
        // only hosts of these domains may start a signature
        String host = data.getHost();
        if (host == null) {
            return false;
        }
        if (host.endsWith(".service-portal.example") || host.endsWith(".app-vendor.example")
                || host.equals("innovation-lab.example") || host.endsWith(".innovation-lab.example")) {
            return true;
        }
        return false;
    }


    public void startSignatureForServiceApp(String base64_data, String returnUrl) {
        JsonObjectSuccess successToCaller = new SignatureCallSpBackSuccess(delegate, returnUrl);
        IpcErrorHandler errorToCaller = new IpcErrorHandler(delegate, returnUrl, false, true);
        activityCallbackStorage.store(errorToCaller, successToCaller);

        VdaToCordovaPluginDelegate delegate = new VdaToCordovaPluginDelegate(successToCaller, errorToCaller);
        VdaClient vdaClient = new VdaClient(delegate, contextAdapter, vdaClientIpcCallback,
                SignatureButtonLabelHolder.DEFAULT, VdaHelpTextHolder.DEFAULT);

        try {
            byte[] raw = Base64.decode(base64_data, Base64.URL_SAFE | Base64.NO_WRAP);
            String jsonData = new String(raw, Charset.defaultCharset());

            JSONObject jsonObject = new JSONObject(jsonData);
            vdaClient.start(jsonObject);

        } catch (JSONException | IllegalArgumentException e) {
            errorToCaller.error(e);
        }

    }


}
