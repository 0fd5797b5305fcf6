/*
 * Adapts VDA client outcomes to an OpenID flow. Errors are logged and passed to the error handler,
 * and a successful authentication resumes the flow through its callback. The signature-result path
 * is treated as an error.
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

public class VdaToOpenIdDelegate implements VdaClientDelegate {

    private static final Logger log = LoggerFactory.getLogger(VdaToOpenIdDelegate.class);
    private final ProcessStrategy.Callback callback;
    private final Error error;

    public VdaToOpenIdDelegate(ProcessStrategy.Callback callback, Error error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void error(Throwable e) {
        log.error("error", e);
        error.error(e);
    }

    /**
     * The method argument is ignored. The flow always resumes as "post" with the given URL and
     * parameters, whatever method the VDA client asked for.
     */
    @Override
    public void success(String httpUrl, String method, Map<String, String> reqParams) {
        log.debug(format("success: %s, %s, %s", httpUrl, method, reqParams));
        this.callback.resume(httpUrl, "post", reqParams);
    }

    /**
     * A signature result is not processed here. It is reported as an UnexpectedErrorException
     * through the error handler.
     */
    @Override
    public void success(JSONObject response, JSONObject res) {
        log.error("Signature success called on VdaToOpenIdDelegate");
        error.error(new UnexpectedErrorException("Signature success should not be called on VdaToOpenIdDelegate"));
    }

}
