/*
 * Methods the binding client calls out to. The nested Callback lets the implementer resume the
 * binding with either an auth-handler URL or a SAML assertion as a JSONObject.
 */
package at.prilara.bindingclient;

import at.prilara.common.BindingAuthMethod;

import org.json.JSONObject;

public interface Delegate {
    interface Callback {
        void resumeBindingWithAuthHandlerResponse(String url);
        void resumeBindingWithSamlAssertion(JSONObject message);
    }
    void callAgainAfterAuth(String type, String url, at.prilara.common.Error error, Callback callback,
                            BindingAuthMethod authMethod);
    void callAgainAfterSamlAuth(String message, at.prilara.common.Error error, Callback callback);
    void setJwtValue(String value);
}
