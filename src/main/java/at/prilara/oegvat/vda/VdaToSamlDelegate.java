/*
 * Adapts VDA client outcomes to a SAML flow. Errors are logged and passed to the error handler,
 * and a successful authentication resumes the flow through its callback. The signature-result path
 * is reported as an error.
 */
package at.prilara.oegvat.vda;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.Error;
import at.prilara.common.VdaClientDelegate;
import at.prilara.common.exception.detail.UnexpectedErrorException;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

public class VdaToSamlDelegate implements VdaClientDelegate {

    private static final Logger log = LoggerFactory.getLogger(VdaToSamlDelegate.class);
    private final Error error;
    private final ProcessStrategy.Callback callback;

    public VdaToSamlDelegate(Error error, ProcessStrategy.Callback callback) {
        this.error = error;
        this.callback = callback;
    }

    @Override
    public void error(Throwable e) {
        log.error("error", e);
        error.error(e);
    }

    /**
     * The URL, the method chosen by the VDA client and its parameters all pass to the callback
     * unchanged.
     */
    @Override
    public void success(String httpUrl, String method, Map<String, String> reqParams) {
        log.debug(format("success: %s, %s, %s", httpUrl, method, reqParams));
        this.callback.resume(httpUrl, method, reqParams);
    }

    /**
     * A signature result is not processed here. It is reported as an UnexpectedErrorException
     * through the error handler.
     */
    @Override
    public void success(JSONObject response, JSONObject res) {
        log.error("Signature success called on VdaToSamlDelegate");
        error.error(new UnexpectedErrorException("Signature success should not be called on VdaToSamlDelegate"));
    }

}
