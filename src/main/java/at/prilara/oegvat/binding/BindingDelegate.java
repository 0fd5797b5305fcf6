/*
 * Answers binding-client callbacks by building a fresh AuthClient through SamlClientFactory and
 * starting it at the given URL. The SAML callback uses the stored VDA settings, the auth method
 * and the last JWT. The other callback uses the injected OpenID-for-binding strategy. If
 * setJwtValue has not run before callAgainAfterSamlAuth, null is passed on as the JWT.
 */
package at.prilara.oegvat.binding;

import at.prilara.authclient.AuthClient;
import at.prilara.bindingclient.Delegate;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.oegvat.SamlClientFactory;
import at.prilara.oegvat.openid.EidForBindingProcessStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingDelegate implements Delegate {
    private static final Logger log = LoggerFactory.getLogger(BindingDelegate.class);

    private final SamlClientFactory samlClientFactory;
    private final VdaHeader vdaHeader;
    private final VdaHelpTextHolder vdaHelpText;
    private final EidForBindingProcessStrategy openIdProcessStrategy;
    private final BindingAuthMethod authMethod;
    /**
     * The only mutable field; it holds whatever setJwtValue stored last and is null until then.
     */
    private String jwtValue;
    public BindingDelegate(
            SamlClientFactory samlClientFactory,
            VdaHeader vdaHeader,
            VdaHelpTextHolder vdaHelpText,
            EidForBindingProcessStrategy openIdProcessStrategy,
            BindingAuthMethod authMethod) {
        this.samlClientFactory = samlClientFactory;
        this.vdaHeader = vdaHeader;
        this.vdaHelpText = vdaHelpText;
        this.openIdProcessStrategy = openIdProcessStrategy;
        this.authMethod = authMethod;
    }

    @Override
    public void setJwtValue(String jwtValue) {
        this.jwtValue = jwtValue;
    }

    @Override
    public void callAgainAfterSamlAuth(String url, at.prilara.common.Error error, Callback callback) {
        log.debug("callAgainAfterSamlAuth: " + url);
        // Uses the auth method fixed at construction; the QR_CODE case is the one that consumes
        // jwtValue.
        AuthClient client = samlClientFactory.createSamlClientForBinding(error, jwtValue, vdaHeader, vdaHelpText, callback, authMethod);
        client.startAuth(url);
    }

    @Override
    public void callAgainAfterAuth(String bindingUrl, String url, at.prilara.common.Error error, Callback callback, BindingAuthMethod authMethod) {
        log.debug("callAgainAfterAuth: " + bindingUrl);
        // The same strategy instance is handed over on every call and gets its binding URL set
        // inside the factory, so each call overwrites the previous URL.
        AuthClient client = samlClientFactory.createAuthClientForBinding(bindingUrl, error, callback, openIdProcessStrategy);
        client.startAuth(url);
    }
}
