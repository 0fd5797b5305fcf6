/*
 * Extends the eID binding strategy with two server-driven steps: scanning a QR code and polling
 * until authentication finishes elsewhere. handleResponse inspects each HTTP response, handles the
 * views "qrCodeScanOperation" and "waitForAuthFinished" itself, and passes any other view to the
 * superclass. The QR step stores the post URL, pending id, callback and error in fields and asks
 * the Delegate to scan. The result comes back through resumeQrAuth or error, which use those
 * stored values, so showQRUrl must run before either QrCallback method. A 503 response with
 * Retry-After sleeps that many seconds and then repeats the polling GET.
 */
package at.prilara.oegvat.openid;

import android.net.Uri;

import at.prilara.authclient.Header;
import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.OrgJsonFix;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.utils.KeyStoreService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EidasForBindingProcessStrategy extends EidForBindingProcessStrategy implements QrCallback {

    private static final Logger log = LoggerFactory.getLogger(EidasForBindingProcessStrategy.class);

    /**
     * The mutable fields carry state between a response and later callbacks; pendingId also
     * survives across polling rounds.
     */
    private final Delegate delegate;
    private String postUrl;
    private String pendingId;
    private ProcessStrategy.Callback callback;
    private at.prilara.common.Error error;

    public EidasForBindingProcessStrategy(boolean forceHandling,
                                          ContextAdapter contextAdapter,
                                          UserInterfaceAdapter userInterfaceAdapter,
                                          VdaClientIpcCallback vdaClientIpcCallback,
                                          KeyStoreService keyStoreService,
                                          VdaHeader vdaHeader,
                                          SignatureButtonLabelHolder signatureButtonLabel,
                                          VdaHelpTextHolder vdaHelpText,
                                          BindingAuthMethod authMethod,
                                          Delegate delegate) {
        super(forceHandling, contextAdapter, userInterfaceAdapter, vdaClientIpcCallback, keyStoreService, vdaHeader, signatureButtonLabel, vdaHelpText, authMethod);
        this.delegate = delegate;
    }

    /**
     * Sends a GET with no parameters and passes the pending id as the X-BINDING-WAIT_AUTH header.
     * It uses the callback stored by showQRUrl, not the one handed to handleResponse.
     */
    private void startPollAuthFinished(String postUrl, String pendingId) {
        ArrayList<Header> httpHeader = new ArrayList<>();
        httpHeader.add(new Header("X-BINDING-WAIT_AUTH", pendingId));
        callback.resume(postUrl, "get", new HashMap<>(), httpHeader);
    }

    private void showQRUrl(String qrUrl, String postUrl, String pendingId, ProcessStrategy.Callback callback, at.prilara.common.Error error) {
        this.pendingId = pendingId;
        this.postUrl = postUrl;
        this.callback = callback;
        this.error = error;

        delegate.scanQrCode(qrUrl, this);
    }

    /**
     * Posts the scanned text with the stored pending id under the lowercase key "pendingid", the
     * key the response params use.
     */
    @Override
    public void resumeQrAuth(String qrCodeResult) {
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("qrCodeResult", qrCodeResult);
        reqParams.put("pendingid", pendingId);
        callback.resume(postUrl, "post", reqParams);
    }

    @Override
    public void error(Throwable throwable) {
        error.error(throwable);
    }

    @Override
    public boolean handleResponse(HttpUrl url, String contentType, String body, Headers headers, int code, ProcessStrategy.Callback callback, at.prilara.common.Error error) {

        // When the superclass decided not to handle this flow, the response is left to other
        // strategies.
        if (!shouldHandle) {
            return false;
        }
        try {
            // Retry-After must be whole seconds: "5" blocks the calling thread for five seconds
            // and then polls the same URL with the stored pendingId. A date form fails in parseInt
            // and ends up in the catch below.
            String retryAfter = headers.get("Retry-After");
            if (code == HttpURLConnection.HTTP_UNAVAILABLE && retryAfter != null) {
                int waitingTime = Integer.parseInt(retryAfter);
                TimeUnit.SECONDS.sleep(waitingTime);
                startPollAuthFinished(url.toString(), pendingId);
                return true;
            }

            JSONObject jsonObject = new JSONObject(body);
            log.debug("handleResponse: " + jsonObject);
            JSONObject form = jsonObject.optJSONObject("form");
            if (form != null) {
                String contextPath = OrgJsonFix.optString(form, "contextPath");
                String submitEndpoint = OrgJsonFix.optString(form, "submitEndpoint");
                // appendEncodedPath inserts the separating slash, so "/ctx" and "submit" give
                // "/ctx/submit".
                String postUrl = Uri.parse(contextPath).buildUpon().appendEncodedPath(submitEndpoint).build().toString();
                JSONObject params = jsonObject.optJSONObject("params");
                // requireNonNull throws when "params" (or "msg" below) is missing; the catch turns
                // that into an unhandled response.
                String pendingId = OrgJsonFix.optString(Objects.requireNonNull(params), "pendingid");
                if ("qrCodeScanOperation".equals(OrgJsonFix.optString(form, "viewName"))) {
                    JSONObject msg = jsonObject.optJSONObject("msg");
                    String qrUrl = OrgJsonFix.optString(Objects.requireNonNull(msg), "resumeInWeb");
                    showQRUrl(qrUrl, postUrl, pendingId, callback, error);
                } else if ("waitForAuthFinished".equals(OrgJsonFix.optString(form, "viewName"))) {
                    this.pendingId = pendingId;
                    startPollAuthFinished(postUrl, pendingId);
                } else {
                    // Other views go to the superclass, whose answer is returned unchanged.
                    return super.handleResponse(url, contentType, body, headers, code, callback, error);
                }
                return true;
            }

        } catch (Throwable e) {
            // Any Throwable, including an interrupted sleep, is logged and the response is
            // reported as not handled.
            log.error("handleResponse: Error", e);
        }

        return false;
    }

    public interface Delegate {
        void scanQrCode(String qrUrl, QrCallback callback);
    }
}
