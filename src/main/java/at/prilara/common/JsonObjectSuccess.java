/*
 * Callback that receives a JSONObject when an operation succeeds.
 */
package at.prilara.common;

import org.json.JSONObject;

public interface JsonObjectSuccess {
    void success(JSONObject result);
}
