package at.prilara.oegvat.vda;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import at.prilara.common.AuthSelection;
import at.prilara.common.ContextAdapter;
import at.prilara.common.IpcCallback;
import at.prilara.common.OrgJsonFix;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.SlCommandProcessor;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.constants.VdaConstants;
import at.prilara.common.exception.detail.AirplaneModeException;
import at.prilara.common.exception.detail.NetworkException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UnsupportedAuthenticationSelectionException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.common.exception.detail.VdaBindingInvalidatedException;
import at.prilara.common.exception.detail.VdaCertificateExpiredException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.utils.KeyStoreService;

import com.nimbusds.jose.Payload;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DEMO VDA component: a local stand-in for a signature device, chosen with the VDA header
 * "EGIZ Demo". Activation creates an EC key in the key store (KeyStoreService "demo-vda-key", its
 * own certificate stands for the signature certificate) and keeps the state in the preferences
 * store. SL2 commands reaching the component by IPC address (vdaapp://...) are answered at once:
 * jwsTokenAuth and createCAdES are signed, after the biometric prompt, as a JWS over
 * {reqID, transactionID, name, params}; the answer container carries it as result.signedPayload.
 * With a dataUrl in the command the answer is wrapped in a "call" that posts it (slcommand,
 * Base64URL) to that address, otherwise it goes back as the final result. There are no pending
 * signatures, no password and no push server, so there is no screen to show.
 */
public class DemoVdaComponentAdapter implements VdaComponentAdapter {

    private static final Logger log = LoggerFactory.getLogger(DemoVdaComponentAdapter.class);

    private static final String PREF_ACTIVATED = "demo_vda_activated";
    private static final String PREF_ENVIRONMENT_PREFIX = "demo_vda_environment_";

    private static final String KEY_TYPE_EC = "EC";
    private static final int KEY_SIZE_EC = 256;

    /** Status of a finished eID registration, as the signing library reports it. */
    private static final int EID_STATUS_REGISTERED = 5;
    private static final int EID_STATUS_NONE = -1;

    /** Result codes as the VDA components report them (see LanroTiaVdaComponentAdapter). */
    private static final int RC_OK = -1;
    private static final int RC_GENERAL_ERROR = 1;
    private static final int RC_NOT_ACTIVATED = 6;

    private final KeyStoreService keyStoreService;
    private final VdaPreferencesStore preferencesStore;
    private final ContextAdapter contextAdapter;

    public DemoVdaComponentAdapter(KeyStoreService keyStoreService,
                                   VdaPreferencesStore preferencesStore,
                                   ContextAdapter contextAdapter) {
        this.keyStoreService = keyStoreService;
        this.preferencesStore = preferencesStore;
        this.contextAdapter = contextAdapter;
    }

    // ------------------------------------------------------------------ activation state

    @Override
    public boolean isVdaActivated() {
        return preferencesStore.getBoolean(PREF_ACTIVATED, false) && loadCertificate() != null;
    }

    @Override
    public void activate(String environment, VdaHelpTextHolder helpTextHolder, IpcCallback ipcCallback, Success success) {
        log.debug("activate: " + environment);
        try {
            // The key must be unlocked for every signature.
            keyStoreService.generateKeyPair(KEY_SIZE_EC, KEY_TYPE_EC, true,
                    AuthSelection.ONLY_BIOMETRY.getUserAuthTimeout(), null);
        } catch (CryptoException | UnsupportedAuthenticationSelectionException e) {
            // activate has no error path: the component simply stays not activated
            log.error("activate: the demo VDA key could not be created", e);
            return;
        }

        VdaEnvironment selected = parseEnvironment(environment);
        for (VdaEnvironment vdaEnvironment : VdaEnvironment.values()) {
            preferencesStore.putBoolean(PREF_ENVIRONMENT_PREFIX + vdaEnvironment.name(), vdaEnvironment == selected);
        }
        preferencesStore.putBoolean(PREF_ACTIVATED, true);
        log.info("activate: demo VDA activated for " + selected);
        success.success();
    }

    @Override
    public void deactivate(IpcCallback ipcCallback, Success success) {
        log.debug("deactivate");
        removeKeyAndState();
        success.success();
    }

    @Override
    public void destroySilently() {
        log.debug("destroySilently");
        removeKeyAndState();
    }

    private void removeKeyAndState() {
        try {
            keyStoreService.destroyBinding();
        } catch (CryptoException e) {
            // the state is reset anyway; the next activation creates the key again
            log.warn("removeKeyAndState: the demo VDA key could not be deleted", e);
        }
        preferencesStore.putBoolean(PREF_ACTIVATED, false);
        for (VdaEnvironment vdaEnvironment : VdaEnvironment.values()) {
            preferencesStore.putBoolean(PREF_ENVIRONMENT_PREFIX + vdaEnvironment.name(), false);
        }
    }

    @Override
    public VdaEnvironment getEnvironment() {
        for (VdaEnvironment vdaEnvironment : VdaEnvironment.values()) {
            if (preferencesStore.getBoolean(PREF_ENVIRONMENT_PREFIX + vdaEnvironment.name(), false)) {
                return vdaEnvironment;
            }
        }
        // not activated: production, as for the other component
        return VdaEnvironment.P;
    }

    /**
     * Unknown names (and null) mean "automatic".
     */
    private static VdaEnvironment parseEnvironment(String environment) {
        if (environment == null) {
            return VdaEnvironment.A;
        }
        try {
            return VdaEnvironment.valueOf(environment);
        } catch (IllegalArgumentException e) {
            return VdaEnvironment.A;
        }
    }

    @Override
    public boolean isDeviceSupported() {
        // The demo key lives in the Android key store.
        return Security.getProvider("AndroidKeyStore") != null;
    }

    @Override
    public void queryVdaStatus(StatusListener callback) {
        final Throwable problem = checkStatus();
        // Reported on a thread of its own, as the other component does.
        new Thread(() -> {
            if (problem == null) {
                callback.success();
            } else {
                callback.error(problem);
            }
        }).start();
    }

    /**
     * Null when the component can sign, otherwise the reason it can not.
     */
    private Throwable checkStatus() {
        if (!preferencesStore.getBoolean(PREF_ACTIVATED, false)) {
            return new VdaNotYetActivatedException();
        }
        X509CertificateHolder certificate = loadCertificate();
        if (certificate == null) {
            // activated, but the key is gone (e.g. removed with the screen lock)
            return new VdaBindingInvalidatedException("Demo VDA key missing", null);
        }
        if (!certificate.isValidOn(new Date())) {
            return new VdaCertificateExpiredException();
        }
        return null;
    }

    private X509CertificateHolder loadCertificate() {
        try {
            return keyStoreService.loadCertificate();
        } catch (CryptoException e) {
            log.warn("loadCertificate: error", e);
            return null;
        }
    }

    // ------------------------------------------------------------------ contract and eID

    @Override
    public void getVdaContractInfoV4(ContractInfoCallbackV4 callback) {
        X509CertificateHolder certificate = isVdaActivated() ? loadCertificate() : null;
        if (certificate == null) {
            callback.success(RC_NOT_ACTIVATED, -1, "", "", "", false, null, false, "", "", "", false);
            return;
        }

        String encoded = "";
        try {
            encoded = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        } catch (java.io.IOException e) {
            log.warn("getVdaContractInfoV4: certificate not encodable", e);
        }
        X500Name subject = certificate.getSubject();
        String commonName = rdnValue(subject, BCStyle.CN);
        // Same order as the signing library delivers it: code, contract type, certificate, given
        // name, surname, phone number, valid to, upgradable, user name, serial, serial hex,
        // renewable. The demo has no contract, so its type is unknown (-1).
        callback.success(RC_OK, -1, encoded,
                rdnValue(subject, BCStyle.GIVENNAME), rdnValue(subject, BCStyle.SURNAME),
                false, certificate.getNotAfter(), false, commonName,
                certificate.getSerialNumber().toString(),
                certificate.getSerialNumber().toString(16),
                false);
    }

    private static String rdnValue(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        if (rdns.length == 0 || rdns[0].getFirst() == null) {
            return "";
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    @Override
    public void getEidRegistrationStatus(EidRegistrationStatusCallback callback) {
        // The demo key stands for a finished registration, valid as long as its certificate.
        X509CertificateHolder certificate = isVdaActivated() ? loadCertificate() : null;
        if (certificate == null) {
            callback.success(EID_STATUS_NONE, null);
        } else {
            callback.success(EID_STATUS_REGISTERED, certificate.getNotAfter());
        }
    }

    // ------------------------------------------------------------------ push

    @Override
    public void setPushId(String pushId) {
        log.debug("setPushId: the demo VDA has no push server");
    }

    @Override
    public void activatePush(boolean enable, PushActivationCallback callback) {
        log.debug("activatePush: " + enable);
        if (!isVdaActivated()) {
            callback.error(RC_NOT_ACTIVATED, new VdaNotYetActivatedException());
            return;
        }
        callback.success();
    }

    @Override
    public void handlePush(String data, IpcCallback ipcCallback) {
        // Signature requests are answered at once (callVdaComponent), so a push never announces
        // a pending signature of this component.
        log.info("handlePush: the demo VDA has no pending signatures, nothing to show");
    }

    @Override
    public void showSignatureScreen(VdaHelpTextHolder helpTextHolder, IpcCallback ipcCallback) {
        log.info("showSignatureScreen: the demo VDA signs at once and keeps no open signatures");
    }

    @Override
    public void resetPassword(boolean bindingExists, String otp, IpcCallback ipcCallback) {
        log.info("resetPassword: the demo VDA has no password, its key is unlocked biometrically");
    }

    // ------------------------------------------------------------------ SL2 commands

    /**
     * The demo component is reached by IPC only: vdaapp:// addresses and redirects marked for a
     * VDA app. Web addresses stay with the client.
     */
    @Override
    public boolean acceptRedirect(String url, boolean isIpcRedirect) {
        if (url == null) {
            return false;
        }
        return isIpcRedirect || url.toLowerCase(Locale.ROOT).startsWith(VdaConstants.VALUE_IPC_SCHEME_VDAAPP);
    }

    @Override
    public void callVdaComponent(SlCommandProcessor slCommandProcessor, VdaClientIpcCallback callback, String stringLink,
                                 JSONObject container, SignatureButtonLabelHolder labelHolder, VdaHelpTextHolder helpTextHolder) {
        log.debug("callVdaComponent: " + stringLink);
        Throwable problem = checkStatus();
        if (problem != null) {
            slCommandProcessor.error(problem);
            return;
        }

        try {
            final JSONObject command = findVdaCommand(stringLink, container);
            final JSONObject payload = readPayload(command);
            final String name = OrgJsonFix.optString(payload, VdaConstants.PARAM_NAME, "");
            JSONObject params = payload.optJSONObject(VdaConstants.PARAM_PARAMSCONTAINER);
            if (params == null) {
                params = new JSONObject();
            }

            if (!VdaConstants.COMMAND_JWSTOKENAUTH.equalsIgnoreCase(name)
                    && !VdaConstants.COMMAND_CADES.equalsIgnoreCase(name)) {
                slCommandProcessor.error(new UnexpectedErrorException("The demo VDA does not support the command '" + name + "'"));
                return;
            }

            final String reqId = OrgJsonFix.optString(command, VdaConstants.PARAM_REQID);
            final String transactionId = OrgJsonFix.optString(command, VdaConstants.PARAM_TRANSACTION_ID);
            final String dataUrl = OrgJsonFix.optString(params, VdaConstants.PARAM_DATA_URL);

            JSONObject toSign = new JSONObject()
                    .put(VdaConstants.PARAM_REQID, reqId)
                    .put(VdaConstants.PARAM_NAME, name)
                    .put(VdaConstants.PARAM_PARAMSCONTAINER, params);
            if (transactionId != null) {
                toSign.put(VdaConstants.PARAM_TRANSACTION_ID, transactionId);
            }

            // The prompt names the application the answer goes to.
            String recipient = (dataUrl != null) ? Uri.parse(dataUrl).getHost() : null;
            keyStoreService.signJwsForEidAuth(contextAdapter.getAppName(), recipient, new Payload(toSign.toString()),
                    jws -> answer(slCommandProcessor, reqId, transactionId, name, dataUrl, jws.serialize()),
                    slCommandProcessor::error);
        } catch (JSONException | IllegalArgumentException e) {
            log.error("callVdaComponent: invalid SL2 command", e);
            slCommandProcessor.error(new UnexpectedErrorException("Invalid SL2 command", e));
        }
    }

    /**
     * Builds the answer container and gives it to the client on a thread of its own (the
     * signature arrives on the UI thread, and the client may go on with HTTP).
     */
    private void answer(SlCommandProcessor slCommandProcessor, String reqId, String transactionId,
                        String name, String dataUrl, String signedPayload) {
        try {
            JSONObject response = newContainer(reqId, transactionId)
                    .put(VdaConstants.PARAM_PAYLOAD, new JSONObject()
                            .put(VdaConstants.PARAM_NAME, name)
                            .put(VdaConstants.PARAM_RESULT, new JSONObject().put(VdaConstants.PARAM_SIGNED_PAYLOAD, signedPayload)));

            JSONObject toClient = response;
            if (dataUrl != null) {
                String encoded = Base64.encodeToString(response.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP | Base64.URL_SAFE);
                toClient = newContainer(reqId, transactionId)
                        .put(VdaConstants.PARAM_PAYLOAD, new JSONObject()
                                .put(VdaConstants.PARAM_NAME, VdaConstants.COMMAND_CALL)
                                .put(VdaConstants.PARAM_PARAMSCONTAINER, new JSONObject()
                                        .put(VdaConstants.PARAM_URL, dataUrl)
                                        .put(VdaConstants.PARAM_METHOD, VdaConstants.VALUE_METHOD_POST)
                                        .put(VdaConstants.PARAM_INCLUDE_TRANSACTION_ID, transactionId != null)
                                        .put(VdaConstants.PARAM_REQ_PARAMS, new JSONObject()
                                                .put(VdaConstants.PARAM_SLCOMMAND, encoded))));
            }
            final String result = toClient.toString();
            log.debug("answer: {}", result);
            new Thread(() -> slCommandProcessor.resume(result)).start();
        } catch (JSONException e) {
            log.error("answer: error", e);
            slCommandProcessor.error(new UnexpectedErrorException("Answer not buildable", e));
        }
    }

    private static JSONObject newContainer(String reqId, String transactionId) throws JSONException {
        JSONObject container = new JSONObject()
                .put(VdaConstants.PARAM_VERSION, VdaConstants.VALUE_V_10)
                .put(VdaConstants.PARAM_RESPID, UUID.randomUUID().toString());
        if (reqId != null) {
            container.put(VdaConstants.PARAM_IN_RESPONSE_TO, reqId);
        }
        if (transactionId != null) {
            container.put(VdaConstants.PARAM_TRANSACTION_ID, transactionId);
        }
        return container;
    }

    /**
     * The command for the VDA: the slcommand in the reqParams of a call or redirect, the slcommand
     * of the address, or the container itself.
     */
    private static JSONObject findVdaCommand(String link, JSONObject container) throws JSONException {
        JSONObject payload = readPayload(container);
        String name = OrgJsonFix.optString(payload, VdaConstants.PARAM_NAME, "");
        if (VdaConstants.COMMAND_CALL.equalsIgnoreCase(name) || VdaConstants.COMMAND_REDIRECT.equalsIgnoreCase(name)) {
            JSONObject params = payload.optJSONObject(VdaConstants.PARAM_PARAMSCONTAINER);
            JSONObject reqParams = (params != null) ? params.optJSONObject(VdaConstants.PARAM_REQ_PARAMS) : null;
            String inner = (reqParams != null) ? OrgJsonFix.optString(reqParams, VdaConstants.PARAM_SLCOMMAND) : null;
            if (inner == null && link != null) {
                inner = Uri.parse(link).getQueryParameter(VdaConstants.URL_PARAM_SLCOMMAND);
            }
            if (inner != null) {
                return decodeJson(inner);
            }
        }
        return container;
    }

    private static JSONObject readPayload(JSONObject container) throws JSONException {
        Object payload = container.opt(VdaConstants.PARAM_PAYLOAD);
        if (payload instanceof JSONObject) {
            return (JSONObject) payload;
        }
        if (payload instanceof String) {
            String text = ((String) payload).trim();
            // JWS compact form: the middle part is the payload
            String[] parts = text.split("\\.");
            return decodeJson(parts.length == 3 ? parts[1] : text);
        }
        throw new JSONException("SL2 command without payload");
    }

    private static JSONObject decodeJson(String value) throws JSONException {
        String text = value.trim();
        if (!text.startsWith("{")) {
            byte[] raw;
            try {
                raw = Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                raw = Base64.decode(text, Base64.DEFAULT);
            }
            text = new String(raw, StandardCharsets.UTF_8);
        }
        return new JSONObject(text);
    }

    // ------------------------------------------------------------------ results

    @Override
    public ExceptionContainer getExceptionForVdaResult(int resultCode, Intent data) {
        Exception innerException = null;
        if (data != null && data.hasExtra("innerResultCode")) {
            innerException = getExceptionForResult(data.getIntExtra("innerResultCode", RC_OK), null);
        }
        return new ExceptionContainer(getExceptionForResult(resultCode, innerException), innerException);
    }

    private Exception getExceptionForResult(int resultCode, Exception innerException) {
        switch (resultCode) {
            case RC_OK:
                return null;
            case 0:
            case 5:
                return new UserCancellationException(innerException);
            case 3:
                return contextAdapter.isAirplaneModeActivated()
                        ? new AirplaneModeException(innerException) : new NetworkException(innerException);
            case RC_NOT_ACTIVATED:
                return new VdaNotYetActivatedException(innerException);
            case RC_GENERAL_ERROR:
                return new UnexpectedErrorException("General error", innerException);
            default:
                return new UnexpectedErrorException("Unknown error: " + resultCode, innerException);
        }
    }
}
