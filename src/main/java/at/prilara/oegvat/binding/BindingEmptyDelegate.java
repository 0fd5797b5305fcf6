/*
 * Binding delegate for a flow that expects no re-authentication. It stores a JWT if given, but
 * either callback logs an error and throws IllegalArgumentException, so reaching one fails at once
 * in the caller.
 */
package at.prilara.oegvat.binding;

import at.prilara.bindingclient.Delegate;
import at.prilara.common.BindingAuthMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingEmptyDelegate implements Delegate {
    private static final Logger log = LoggerFactory.getLogger(BindingEmptyDelegate.class);

    private String jwtValue;

    @Override
    public void setJwtValue(String jwtValue) {
        this.jwtValue = jwtValue;
    }

    @Override
    public void callAgainAfterSamlAuth(String url, at.prilara.common.Error error, Callback callback) {
        log.error("callAgainAfterSamlAuth called");
        // Neither the error sink nor the callback is invoked, so the thrown exception is the only
        // signal.
        throw new IllegalArgumentException("callAgainAfterSamlAuth not expected");
    }

    @Override
    public void callAgainAfterAuth(String bindingUrl, String url, at.prilara.common.Error error, Callback callback, BindingAuthMethod authMethod) {
        log.error("callAgainAfterAuth called");
        throw new IllegalArgumentException("callAgainAfterAuth not expected");
    }
}
