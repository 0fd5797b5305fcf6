/*
 * Adapts VdaClientDelegate callbacks into the JsonObjectSuccess and Error callbacks that reach
 * Cordova, turning each success into a JSONObject whose "success" key is true. Errors are logged
 * and forwarded unchanged. A JSONException while building a result is wrapped in InternalException
 * and sent to the error callback in place of success.
 */
package at.prilara.vda;

import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.VdaClientDelegate;
import at.prilara.common.exception.internal.InternalException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaToCordovaPluginDelegate implements VdaClientDelegate {

    private static final Logger log = LoggerFactory.getLogger(VdaToCordovaPluginDelegate.class);

    private final JsonObjectSuccess success;
    private final at.prilara.common.Error error;

    public VdaToCordovaPluginDelegate(JsonObjectSuccess success, at.prilara.common.Error error) {
        this.success = success;
        this.error = error;
    }

    @Override
    public void error(Throwable throwable) {
        log.error("error", throwable);
        error.error(throwable);
    }

    @Override
    public void success(String httpUrl, String method, Map<String, String> reqParams) {
        log.debug(String.format("success: %s, %s, %s", httpUrl, method, reqParams));

        try {
            JSONObject reqParamsJson = new JSONObject();
            for (final Map.Entry<String, String> reqParam : reqParams.entrySet()) {
                reqParamsJson.put(reqParam.getKey(), reqParam.getValue());
            }

            JSONObject result =
                new JSONObject()
                    .put("success", true)
                    .put("url", httpUrl)
                    .put("method", method)
                    .put("reqParams", reqParamsJson);

            success.success(result);
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }

    @Override
    public void success(JSONObject response, JSONObject payload) {
        log.debug(String.format("success: %s, %s", response.toString(), payload.toString()));
        try {
            JSONObject result =
                new JSONObject().put("success", true).put("response", response).put("payload", payload);

            success.success(result);
        } catch (JSONException e) {
            error.error(new InternalException(e));
        }
    }
}
