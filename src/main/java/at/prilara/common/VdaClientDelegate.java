/*
 * Receives the outcome of a VDA client call in one of three forms: a container with its final JSON
 * result, a request container with an error type and parameters, or a Throwable.
 */
package at.prilara.common;

import java.util.Map;

import org.json.JSONObject;

public interface VdaClientDelegate {
    void success(JSONObject container, JSONObject finalResult);
    void success(String requestContainer, String errorType, Map<String, String> errorParameters);
    void error(Throwable throwable);
}
