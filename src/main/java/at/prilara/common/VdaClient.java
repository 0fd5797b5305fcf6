package at.prilara.common;

import android.net.Uri;
import android.util.Base64;

import at.prilara.common.constants.IpcConstants;
import at.prilara.common.constants.VdaConstants;
import at.prilara.common.exception.detail.UnexpectedErrorException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security Layer 2.0 client of the app. It reads SL2 containers ({"v", "reqID" or "respID",
 * "inResponseTo", "transactionID", "payload": {"name", "params" or "result"}}) and does what
 * their command asks for:
 * <ul>
 * <li>"call": an address the selected VDA component accepts (VdaComponentAdapter.acceptRedirect)
 * is handed, together with the whole container, to that component
 * (VdaComponentAdapter.callVdaComponent, which reaches the IPC callback). Any other address is
 * given back to the delegate as the next HTTP request: url, method ("get"/"post") and the
 * reqParams, plus "slTransactionID" when includeTransactionID is set.</li>
 * <li>"redirect": the same, with the IPCRedirect flag; a redirect the component does not take is
 * a "get" of the address.</li>
 * <li>"error": errorCode / errorMessage of the result go to the delegate's error.</li>
 * <li>any other command: a result of the VDA ("result" in the payload) is the final answer,
 * delegate.success(container, payload); a command without result is meant for the VDA and is
 * handed to the component under the IPC address vdaapp://APICALL.</li>
 * </ul>
 * start takes the container of the application, resume the answer of the VDA component: the
 * result URL (…?slcommand=…), the Base64URL slcommand value or the decoded JSON.
 */
public class VdaClient implements SlCommandProcessor {

    private static final Logger log = LoggerFactory.getLogger(VdaClient.class);

    private static final String KEY_METHOD_GET = "get";
    private static final String KEY_METHOD_POST = "post";

    /**
     * Address for a VDA command that reaches the client without a call or redirect around it.
     */
    private static final String IPC_API_CALL_URL =
            VdaConstants.VALUE_IPC_SCHEME_VDAAPP + "://" + VdaConstants.VALUE_IPC_SCHEME_APICALL;

    private final VdaClientDelegate delegate;
    private final ContextAdapter contextAdapter;
    private final VdaClientIpcCallback ipcCallback;
    private final SignatureButtonLabelHolder signatureButtonLabel;
    private final VdaHelpTextHolder vdaHelpText;

    // The component chosen in the settings (DEMO or LANROTIA)
    private final VdaComponentAdapter vdaComponentAdapter = VdaComponentSelector.getInstance();

    public VdaClient(VdaClientDelegate delegate,
                     ContextAdapter contextAdapter,
                     VdaClientIpcCallback ipcCallback,
                     SignatureButtonLabelHolder signatureButtonLabel,
                     VdaHelpTextHolder vdaHelpText) {
        this.delegate = delegate;
        this.contextAdapter = contextAdapter;
        this.ipcCallback = ipcCallback;
        this.signatureButtonLabel = signatureButtonLabel;
        this.vdaHelpText = vdaHelpText;
    }

    @Override
    public void start(JSONObject container) {
        log.debug("start: {} ({})", container, appName());
        if (container == null) {
            error(new UnexpectedErrorException("No SL2 container"));
            return;
        }
        process(container);
    }

    @Override
    public void resume(String uri) {
        log.debug("resume: {}", uri);
        if (uri == null || uri.trim().isEmpty()) {
            error(new UnexpectedErrorException("No result from the VDA component"));
            return;
        }
        try {
            String value = uri.trim();
            if (!value.startsWith("{") && (value.contains("://") || value.contains("?"))) {
                // a result URL such as app://app?slcommand=...
                Uri resultUri = Uri.parse(value);
                String errorName = resultUri.getQueryParameter(IpcConstants.PARAM_ERROR);
                if (errorName != null) {
                    error(new UnexpectedErrorException(errorName + ": "
                            + resultUri.getQueryParameter(IpcConstants.PARAM_ERROR_MESSAGE)));
                    return;
                }
                value = resultUri.getQueryParameter(VdaConstants.URL_PARAM_SLCOMMAND);
                if (value == null) {
                    error(new UnexpectedErrorException("No slcommand in the result of the VDA component"));
                    return;
                }
            }
            process(decodeContainer(value));
        } catch (JSONException | IllegalArgumentException e) {
            log.error("resume: not an SL2 container", e);
            error(new UnexpectedErrorException("Invalid SL2 container", e));
        }
    }

    @Override
    public void error(Throwable e) {
        log.error("error", e);
        delegate.error(e);
    }

    private void process(JSONObject container) {
        try {
            JSONObject payload = readPayload(container);
            String name = OrgJsonFix.optString(payload, VdaConstants.PARAM_NAME, "");
            JSONObject params = payload.optJSONObject(VdaConstants.PARAM_PARAMSCONTAINER);
            if (params == null) {
                params = new JSONObject();
            }
            log.debug("process: command '{}', version {}", name, OrgJsonFix.optString(container, VdaConstants.PARAM_VERSION));

            switch (name.toLowerCase(Locale.ROOT)) {
                case VdaConstants.COMMAND_CALL:
                    processCall(container, params);
                    break;
                case VdaConstants.COMMAND_REDIRECT:
                    processRedirect(container, params);
                    break;
                case VdaConstants.COMMAND_ERROR:
                    processError(payload, params);
                    break;
                default:
                    if (payload.has(VdaConstants.PARAM_RESULT)) {
                        log.debug("process: final result of '{}'", name);
                        delegate.success(container, payload);
                    } else {
                        callVdaComponent(IPC_API_CALL_URL, container);
                    }
                    break;
            }
        } catch (JSONException | IllegalArgumentException e) {
            log.error("process: invalid SL2 container", e);
            error(new UnexpectedErrorException("Invalid SL2 container", e));
        }
    }

    private void processCall(JSONObject container, JSONObject params) {
        String url = OrgJsonFix.optString(params, VdaConstants.PARAM_URL);
        if (url == null || url.isEmpty()) {
            error(new UnexpectedErrorException("SL2 call without url"));
            return;
        }
        if (vdaComponentAdapter.acceptRedirect(url, false)) {
            callVdaComponent(url, container);
            return;
        }

        String method = normalizeMethod(OrgJsonFix.optString(params, VdaConstants.PARAM_METHOD), KEY_METHOD_POST);
        if (method == null) {
            error(new UnexpectedErrorException("SL2 call with unsupported method "
                    + OrgJsonFix.optString(params, VdaConstants.PARAM_METHOD)));
            return;
        }
        Map<String, String> reqParams = toStringMap(params.optJSONObject(VdaConstants.PARAM_REQ_PARAMS));
        if (params.optBoolean(VdaConstants.PARAM_INCLUDE_TRANSACTION_ID, false)) {
            String transactionId = OrgJsonFix.optString(container, VdaConstants.PARAM_TRANSACTION_ID);
            if (transactionId != null) {
                reqParams.put(VdaConstants.PARAM_SL_TRANSACTION_ID, transactionId);
            }
        }
        log.debug("processCall: {} {}", method, url);
        delegate.success(url, method, reqParams);
    }

    private void processRedirect(JSONObject container, JSONObject params) {
        String url = OrgJsonFix.optString(params, VdaConstants.PARAM_URL);
        if (url == null || url.isEmpty()) {
            error(new UnexpectedErrorException("SL2 redirect without url"));
            return;
        }
        boolean ipcRedirect = params.optBoolean(VdaConstants.PARAM_IPC_REDIRECT, false);
        if (vdaComponentAdapter.acceptRedirect(url, ipcRedirect)) {
            callVdaComponent(url, container);
            return;
        }
        log.debug("processRedirect: {}", url);
        delegate.success(url, KEY_METHOD_GET, toStringMap(params.optJSONObject(VdaConstants.PARAM_REQ_PARAMS)));
    }

    private void processError(JSONObject payload, JSONObject params) {
        JSONObject detail = payload.optJSONObject(VdaConstants.PARAM_RESULT);
        if (detail == null) {
            detail = params;
        }
        int errorCode = detail.optInt(VdaConstants.PARAM_ERROR_CODE, -1);
        String errorMessage = OrgJsonFix.optString(detail, VdaConstants.PARAM_ERROR_MESSAGE, "");
        error(new UnexpectedErrorException(String.format(Locale.ENGLISH, "SL2 error %d: %s", errorCode, errorMessage)));
    }

    private void callVdaComponent(String url, JSONObject container) {
        if (ipcCallback == null) {
            error(new UnexpectedErrorException("The VDA component can not be reached"));
            return;
        }
        log.debug("callVdaComponent: {}", url);
        vdaComponentAdapter.callVdaComponent(this, ipcCallback, url, container, signatureButtonLabel, vdaHelpText);
    }

    private String appName() {
        return (contextAdapter != null) ? contextAdapter.getAppName() : null;
    }

    /**
     * The payload is an object, or a string: JSON, Base64URL JSON or a JWS whose payload part is
     * read (its signature is for the application and the VDA, not for this client).
     */
    private static JSONObject readPayload(JSONObject container) throws JSONException {
        Object payload = container.opt(VdaConstants.PARAM_PAYLOAD);
        if (payload instanceof JSONObject) {
            return (JSONObject) payload;
        }
        if (payload instanceof String) {
            String text = ((String) payload).trim();
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            String[] parts = text.split("\\.");
            String encoded = (parts.length == 3) ? parts[1] : text;
            return new JSONObject(new String(decodeBase64(encoded), StandardCharsets.UTF_8));
        }
        throw new JSONException("SL2 container without payload");
    }

    /**
     * JSON as it is, otherwise Base64URL (or Base64) of the JSON, at most twice encoded.
     */
    private static JSONObject decodeContainer(String value) throws JSONException {
        String text = value.trim();
        for (int round = 0; round < 2 && !text.startsWith("{"); round++) {
            text = new String(decodeBase64(text), StandardCharsets.UTF_8).trim();
        }
        return new JSONObject(text);
    }

    private static byte[] decodeBase64(String text) {
        try {
            return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // standard alphabet
            return Base64.decode(text, Base64.DEFAULT);
        }
    }

    /**
     * The HTTP client takes "get" or "post" only: a missing method gives the fallback, any other
     * method null.
     */
    private static String normalizeMethod(String method, String fallback) {
        if (method == null) {
            return fallback;
        }
        String lower = method.trim().toLowerCase(Locale.ROOT);
        return (KEY_METHOD_GET.equals(lower) || KEY_METHOD_POST.equals(lower)) ? lower : null;
    }

    private static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = OrgJsonFix.optString(json, key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }
}
