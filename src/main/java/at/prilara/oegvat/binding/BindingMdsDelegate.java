/*
 * Binding delegate that supports only the SAML re-authentication callback. That callback builds a
 * SAML binding client with the VDA settings, the auth method and the last stored JWT, then starts
 * it at the given URL. The other callback logs an error and throws IllegalArgumentException.
 */
package at.prilara.oegvat.binding;

import at.prilara.authclient.AuthClient;
import at.prilara.bindingclient.Delegate;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.SamlClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingMdsDelegate implements Delegate {
    private static final Logger log = LoggerFactory.getLogger(BindingMdsDelegate.class);

    /**
     * Null until setJwtValue runs; it is read at each SAML callback, so the latest value wins.
     */
    private String jwtValue;
    private final SamlClientFactory samlClientFactory;
    private final VdaHeader vdaHeader;
    private final VdaHelpTextHolder vdaHelpText;
    private final BindingAuthMethod authMethod;

    public BindingMdsDelegate(
            SamlClientFactory samlClientFactory,
            VdaHeader vdaHeader,
            VdaHelpTextHolder vdaHelpText,
            BindingAuthMethod authMethod) {
        this.samlClientFactory = samlClientFactory;
        this.vdaHeader = vdaHeader;
        this.vdaHelpText = vdaHelpText;
        this.authMethod = authMethod;
    }

    @Override
    public void setJwtValue(String jwtValue) {
        this.jwtValue = jwtValue;
    }

    @Override
    public void callAgainAfterSamlAuth(String url, at.prilara.common.Error error, Callback callback) {
        log.debug("callAgainAfterSamlAuth: " + url);
        // With QR_CODE this passes jwtValue to the cookie strategy; if setJwtValue has not yet
        // run, null is passed.
        AuthClient client = samlClientFactory.createSamlClientForBinding(error, jwtValue, vdaHeader, vdaHelpText, callback, authMethod);
        client.startAuth(url);
    }

    @Override
    public void callAgainAfterAuth(String bindingUrl, String url, at.prilara.common.Error error, Callback callback, BindingAuthMethod authMethod) {
        log.error("callAgainAfterAuth called");
        // Because this throws, the error sink and the callback are not notified on this path.
        throw new IllegalArgumentException("callAgainAfterAuth not expected");
    }
}
