/*
 * Adapts the host's VDA component interface to the signature library. Most operations build an
 * explicit intent for one of the library's activities and hand it to the supplied IPC callback.
 * Status, push, contract and registration queries instead run library tasks and forward their
 * results to the given callback. One mapping turns library result codes from activities or the
 * push task into the host's exception types. A shared preference decides whether the signature,
 * activation and signature-screen intents carry the TagX extra, and activation picks the server
 * from an environment name.
 */
package at.prilara.vda;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import at.prilara.common.AppIdService;
import at.prilara.common.ContextAdapter;
import at.prilara.common.IpcCallback;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.AirplaneModeException;
import at.prilara.common.exception.detail.GeneralErrorException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.NetworkException;
import at.prilara.common.exception.detail.PasswordWrongButtonException;
import at.prilara.common.exception.detail.ProtectedDataNotAvailableException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.detail.VdaAlreadyActivatedException;
import at.prilara.common.exception.detail.VdaBindingInvalidatedException;
import at.prilara.common.exception.detail.VdaCertificateExpiredException;
import at.prilara.common.exception.detail.VdaCertificateRevokedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.lanrotia.mobsig.library.DeregistrationActivity;
import at.lanrotia.mobsig.library.GetContractDataTask;
import at.lanrotia.mobsig.library.GetEidRegStatusTask;
import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.PushActivityTask;
import at.lanrotia.mobsig.library.PushActivityTaskListener;
import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.SL1Activity;
import at.lanrotia.mobsig.library.SL2Activity;
import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.StatusVDACompOnlineTask;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanroTiaVdaComponentAdapter implements VdaComponentAdapter {
    private final static Logger log = LoggerFactory.getLogger(LanroTiaVdaComponentAdapter.class);
    /**
     * Serves as the package context for explicit intents and as the argument for library tasks,
     * library info calls and preference lookups.
     */
    private final Context context;
    private final AppIdService appIdService;
    private final ContextAdapter contextAdapter;

    public LanroTiaVdaComponentAdapter(final Context context,
                                     final AppIdService appIdService,
                                     final ContextAdapter contextAdapter) {
        this.context = context;
        this.appIdService = appIdService;
        this.contextAdapter = contextAdapter;
    }

    @Override
    public boolean acceptRedirect(final String url, boolean isIpcRedirect) {
        // The prefix check is case-sensitive, so a URL starting VDAAPP is rejected, while the
        // https checks for the two fixed hosts ignore case.
        return url.startsWith("vdaapp")
                || isHttpsUrlForHost(url, "www.handy-signatur.at")
                || isHttpsUrlForHost(url, "www.a-trust.at");
    }

    private static boolean isHttpsUrlForHost(final String url, final String host) {
        // A relative URL has a null scheme, which equalsIgnoreCase treats as no match, so it
        // returns false instead of throwing.
        final Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public VdaComponentAdapter.ExceptionContainer getExceptionForVdaResult(final int resultCode,
                                                                           final Intent extras) {
        Exception innerException = null;
        // An inner exception is built only when both extras are present; its code is mapped
        // without a cause of its own and becomes the cause of the outer one. Example: resultCode 1
        // with innerResultCode 0 gives GeneralErrorException wrapping UserCancellationException.
        // With resultCode -1 the container holds a null exception even if an inner one was built.
        if (extras != null && extras.hasExtra("innerResultHandled") && extras.hasExtra("innerResultCode")) {
            extras.getBooleanExtra("innerResultHandled", true);
            final int innerResultCode = extras.getIntExtra("innerResultCode", -1);
            innerException = getExceptionForResult(innerResultCode, null);
        }
        Exception exception = getExceptionForResult(resultCode, innerException);
        return new ExceptionContainer(exception, innerException);
    }

    /**
     * Only -1 means success and returns null. Several codes share a type: 0 and 5 give a
     * cancellation, 6 and 10 not-yet-activated, 8 and 13 an invalidated binding. Codes without a
     * case, such as 16, 17 or any negative other than -1, fall to the default and keep the code in
     * the message, e.g. "Unknown error: 16".
     */
    private Exception getExceptionForResult(final int resultCode, final Exception innerException) {
        switch (resultCode) {
            case -1:  //ok
                return null;
            case 0:  //canceled
                return new UserCancellationException(innerException);
            case 1:  //general error
                return new GeneralErrorException(innerException);
            case 2:  //Already activated
                return new VdaAlreadyActivatedException(innerException);
            case 3: {  //No internet
                // Code 3 depends on device state at the moment of mapping: airplane mode on gives
                // AirplaneModeException, otherwise NetworkException.
                return contextAdapter.isAirplaneModeActivated() ? new AirplaneModeException(innerException) : new NetworkException(innerException);
            }
            case 4:  //Device not supported
                return new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.VDA_UNSUPPORTED_DEVICE, innerException);
            case 5:
                return new UserCancellationException(innerException);
            case 6:
                return new VdaNotYetActivatedException(innerException);
            case 7: //No open signature
                return new UnexpectedErrorException("No open signature", innerException);
            case 8:
                return new VdaBindingInvalidatedException(innerException);
            case 9: //Unknown Server
                return new UnexpectedErrorException("Unknown server", innerException);
            case 10:
                return new VdaNotYetActivatedException(innerException);
            case 11: //Missing parameter
                return new UnexpectedErrorException("Missing parameter", innerException);
            case 12: //Activation code expired
                return new UnexpectedErrorException("Activation code expired", innerException);
            case 13: //Key deleted
                return new VdaBindingInvalidatedException("Key deleted", innerException);
            case 14: //Message from server
                return new UnexpectedErrorException("Server Message", innerException);
            case 15:
                return new UnexpectedErrorException("Contract not accepted, VDA not activated", innerException);
            case 18: //ProtectedDataNotAvailableException
                return new ProtectedDataNotAvailableException(innerException);
            case 19: //CertificateExpiredException
                return new VdaCertificateExpiredException(innerException);
            case 20: //CertificateRevokedException
                return new VdaCertificateRevokedException(innerException);
            case 21: //PasswordWrongButtonException
                return new PasswordWrongButtonException(innerException);
            default:
                return new UnexpectedErrorException("Unknown error: " + resultCode, innerException);
        }
    }

    @Override
    public void callVdaComponent(SlCommandProcessor slCommandProcessor,
                                 VdaClientIpcCallback ipcCallback,
                                 String url,
                                 JSONObject jsonObject, SignatureButtonLabelHolder signatureButtonLabel,
                                 VdaHelpTextHolder helpText) {
        log.debug("callVdaComponent: " + url);
        final Intent i = getIntentForSignature(url, jsonObject, signatureButtonLabel, helpText);
        // The built intent goes to the callback together with the command processor, and the
        // callback launches it.
        ipcCallback.startIpcIntent(slCommandProcessor, i);
    }

    /**
     * Creates an intent to start the VDA component SL2Activity with given data.
     *
     * @see at.lanrotia.mobsig.library.SL2Activity
     */
    private Intent getIntentForSignature(final String url, final JSONObject container, final SignatureButtonLabelHolder signatureButtonLabel, final VdaHelpTextHolder helpText) {
        log.debug(String.format("getIntentForSignature: %s", container));
        //Encode SlCommand and add to URI
        final String slCommandEncoded = Base64.encodeToString(container.toString().getBytes(Charset.defaultCharset()), Base64.NO_WRAP | Base64.URL_SAFE);
        // The given URL keeps any query it already has and gains a fixed IPC return URL and the
        // encoded command.
        final Uri uri = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("slIPCReturnUrl", "app://app")
                .appendQueryParameter("slcommand", slCommandEncoded)
                .build();

        // The data URI carries the command, while the button label and help text ids travel as
        // extras.
        final Intent intent = new Intent(context, SL2Activity.class);
        intent.putExtra("ButtonLabelId", signatureButtonLabel.getValue());
        intent.putExtra("HelpTextId", helpText.getValue());

        // When the preference check fails the TagX extra is absent, not set to false.
        if (isTagXActive()) {
            intent.putExtra("TagX", true);
        }

        intent.setData(uri);

        return intent;
    }

    @Override
    public void deactivate(final IpcCallback callback, final Success okCallback) {
        log.debug("deactivate");

        // Deregistration starts through the IPC callback with no extras.
        final Intent intent = new Intent(context, DeregistrationActivity.class);
        callback.startIpcIntent(intent);
    }

    @Override
    public void destroySilently() {
        // Deletes the library's stored data directly, with no activity and no user confirmation.
        MobSigLibraryInfo.deleteAllLibraryDataWithoutConfirmation(context);
    }

    @Override
    public void activate(final String environment, final VdaHelpTextHolder helpText, final IpcCallback callback, final Success okCallback) {
        log.debug("activate: " + environment);
        // The registration activity gets the server name from getServer, the current host app id
        // and the device's friendly name.
        final Intent intent = new Intent(context, RegistrationActivity.class);

        intent.putExtra("apiKey", "YOUR_API_KEY");
        intent.putExtra("server", getServer(environment));
        intent.putExtra("hostAppId", appIdService.getCurrentAppId());

        intent.putExtra("deviceFriendlyName", contextAdapter.getDeviceFriendlyName());
        intent.putExtra("HelpTextId", helpText.getValue());
        if (isTagXActive()) {
            intent.putExtra("TagX", true);
        }
        callback.startIpcIntent(intent);
    }

    @Override
    public void showSignatureScreen(final VdaHelpTextHolder helpText, final IpcCallback callback) {
        log.debug("showSignatureScreen");
        // Opens SL1Activity with the help text id and the optional TagX extra, and with no data
        // URI.
        final Intent intent = new Intent(context, SL1Activity.class);
        intent.putExtra("HelpTextId", helpText.getValue());
        if (isTagXActive()) {
            intent.putExtra("TagX", true);
        }
        callback.startIpcIntent(intent);
    }

    @Override
    public void handlePush(final String payload, final IpcCallback callback) {
        log.debug("handlePush: " + payload);
        // The push payload is passed unchanged as the pushData extra to the same activity
        // showSignatureScreen opens, without help text or TagX.
        final Intent intent = new Intent(context, SL1Activity.class).putExtra("pushData", payload);
        callback.startIpcIntent(intent);
    }

    @Override
    public void activatePush(final boolean activate, final PushActivationCallback callback) {
        log.debug("activatePush: " + activate);
        // Result code -1 reports success. Any other code reaches the callback together with its
        // mapped exception, e.g. 19 gives VdaCertificateExpiredException, and 3 gives an
        // airplane-mode or network exception depending on the device at that moment.
        PushActivityTaskListener handlePushListener = resultCode -> {
            if (resultCode == -1) {
                callback.success();
            } else {
                callback.error(resultCode, getExceptionForResult(resultCode, null));
            }
        };

        new PushActivityTask(context, handlePushListener, activate).execute();
    }

    @Override
    public void queryVdaStatus(final StatusListener callback) {
        // The status callback and the context are wrapped in VdaStatusListener, which is handed to
        // the library's online status task.
        new StatusVDACompOnlineTask(context, new VdaStatusListener(callback, context)).execute();
    }

    @Override
    public boolean isVdaActivated() {
        return MobSigLibraryInfo.isActivated(context);
    }

    @Override
    public void setPushId(String pushToken) {
        MobSigLibraryInfo.setPushId(context, pushToken);
    }

    @Override
    public boolean isDeviceSupported() {
        return MobSigLibraryInfo.isSL2Supported(context);
    }

    @Override
    public void getVdaContractInfoV4(final ContractInfoCallbackV4 callback) {
        // callback::success serves as the task's listener, so the task's result goes straight to
        // the callback.
        new GetContractDataTask(context, callback::success).execute();
    }

    @Override
    public void getEidRegistrationStatus(EidRegistrationStatusCallback callback) {
        new GetEidRegStatusTask(context, callback::success).execute();
    }

    @Override
    public void resetPassword(boolean bindingExists, String otp, IpcCallback callback) {
        Intent intent = new Intent(context, PwdResetActivity.class);

        // The binding flag is sent as int 1 or 0, not as a boolean extra.
        intent.putExtra("bindingCert", bindingExists ? 1 : 0);
        // A null, empty or whitespace-only otp is left out; a non-blank otp is passed untrimmed,
        // so " 123 " keeps its spaces.
        if (otp != null && !otp.trim().isEmpty()) {
            intent.putExtra("otp", otp);
        }

        callback.startIpcIntent(intent);
    }

    @Override
    public VdaEnvironment getEnvironment() {
        final String server = MobSigLibraryInfo.getServer(context);
        // Server names are compared ignoring case. A null or unrecognized server falls to the
        // final branch, which, like the production match, yields P.
        if (Server.TEST.equalsIgnoreCase(server)) {
            return VdaEnvironment.T;
        } else if (Server.ACCEPTANCE.equalsIgnoreCase(server)) {
            return VdaEnvironment.Q;
        } else if (Server.PRODUCTION.equalsIgnoreCase(server)) {
            return VdaEnvironment.P;
        } else {
            // Default to production
            return VdaEnvironment.P;
        }
    }

    /**
     * valueOf is case-sensitive, so "Q" gives the acceptance server, but "q" or any unknown name
     * gives automatic. The environment must not be null, because valueOf(null) throws
     * NullPointerException, which this catch does not handle.
     */
    private String getServer(final String environment) {
        final VdaEnvironment vdaEnvironment;
        try {
            vdaEnvironment = VdaEnvironment.valueOf(environment);
        } catch (IllegalArgumentException e) {
            return "automatic";
        }

        switch (vdaEnvironment) {
            case P:
                return Server.PRODUCTION;
            case T:
                return Server.TEST;
            case Q:
                return Server.ACCEPTANCE;
            // A, like any constant without its own case, maps to automatic.
            case A:
            default:
                return "automatic";
        }
    }

    /**
     * Reads the flag from the CapacitorStorage preferences on every call, so a change applies to
     * the next intent built. A missing key counts as ACTIVE. The comparison is exact, so "active"
     * and "INACTIVE" both return false.
     */
    private boolean isTagXActive() {
        // Get value from SharedPreferences, ACTIVE by default
        SharedPreferences sharedPref = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String tagXControl = sharedPref.getString("DA_3.x_TAG_X_CONTROL", "ACTIVE");

        // Add debugging logs for troubleshooting
        log.info("DA_3.x_TAG_X_CONTROL: " + tagXControl);

        // TagX is active only if value is ACTIVE
        return "ACTIVE".equals(tagXControl);
    }
}
