/*
 * Builds AuthClient instances for four flows: SAML with JWT, SAML binding, binding URL and OpenID.
 * Each one pairs a delegate that receives the outcome with a process strategy that drives the
 * steps and an HTTP client builder. The shared services passed to the constructor are handed to
 * whichever strategies need them. Per-call arguments such as error sinks and callbacks are wired
 * in fresh each time. Every method returns a new client that the caller still has to start, as the
 * binding delegates do with startAuth.
 */
package at.prilara.oegvat;

import at.prilara.authclient.AuthClient;
import at.prilara.authclient.ProcessStrategy;
import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.bindingclient.Delegate;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.LoginException;
import at.prilara.common.saml.SamlJwtAuthnStrategy;
import at.prilara.common.saml.SamlSetJwtIdpCookieStrategy;
import at.prilara.common.saml.SamlToBindingCompletionStrategy;
import at.prilara.common.saml.SamlToBindingDelegate;
import at.prilara.common.saml.SamlToCordovaCompletion;
import at.prilara.common.saml.SamlToCordovaDelegate;
import at.prilara.oegvat.openid.EidForBindingProcessStrategy;
import at.prilara.oegvat.openid.EidOpenIdProcessStrategy;
import at.prilara.oegvat.openid.UserInterfaceAdapter;
import at.prilara.oegvat.saml.SamlStartVdaStrategy;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.KeyStoreService;

import java.util.Map;

public class SamlClientFactory {

    private final KeyStoreService keyStoreService;
    private final HttpClientBuilder httpClientBuilder;
    private final UserInterfaceAdapter userInterfaceAdapter;
    private final ContextAdapter contextAdapter;
    private final VdaClientIpcCallback vdaClientIpcCallback;
    /**
     * The parameter order differs from the field order: the IPC callback comes third, before the
     * UI and context adapters, so positional callers must follow this order.
     */
    public SamlClientFactory(KeyStoreService keyStoreService, HttpClientBuilder httpClientBuilder,
                             VdaClientIpcCallback vdaClientIpcCallback,
                             UserInterfaceAdapter userInterfaceAdapter,
                             ContextAdapter contextAdapter) {
        this.keyStoreService = keyStoreService;
        this.httpClientBuilder = httpClientBuilder;
        this.userInterfaceAdapter = userInterfaceAdapter;
        this.contextAdapter = contextAdapter;
        this.vdaClientIpcCallback = vdaClientIpcCallback;
    }

    /**
     * Package-private. The completion strategy gets the delegate, both flags, the extra query
     * parameters and both sinks, and is then passed as the last argument to the JWT strategy. The
     * SAML delegate reports to the same error sink.
     */
    AuthClient createSamlClientForJwtAuth(at.prilara.common.Error error, JsonObjectSuccess success, Map<String, String> extraQueryParams, boolean openExternal, boolean returnSuccessUrl, OegvatDelegate delegate) {
        SamlCompletionStrategy samlCompletionStrategy = new SamlToCordovaCompletion(delegate, openExternal, returnSuccessUrl, extraQueryParams, success, error);
        ProcessStrategy jwtStrategy = new SamlJwtAuthnStrategy(keyStoreService, error, contextAdapter, samlCompletionStrategy);
        SamlToCordovaDelegate samlDelegate = new SamlToCordovaDelegate(contextAdapter, error);
        return new AuthClient(samlDelegate, jwtStrategy, httpClientBuilder);
    }

    public AuthClient createSamlClientForBinding(at.prilara.common.Error error, String jwtValue, VdaHeader vdaHeader, VdaHelpTextHolder vdaHelpText, Delegate.Callback callback, BindingAuthMethod authMethod) {
        // The delegate and the completion strategy share one error sink, so failures from either
        // side reach the same handler.
        SamlToBindingDelegate samlClientDelegate = new SamlToBindingDelegate(error, contextAdapter);
        SamlCompletionStrategy samlCompletionStrategy = new SamlToBindingCompletionStrategy(error, callback);
        ProcessStrategy processStrategy;
        // Only QR_CODE selects the strategy that receives jwtValue. Every other method, including
        // a null authMethod, takes the VDA strategy, which gets the help text, IPC callback and
        // context adapter instead of the JWT.
        if (authMethod == BindingAuthMethod.QR_CODE) {
            processStrategy = new SamlSetJwtIdpCookieStrategy(vdaHeader, samlCompletionStrategy, jwtValue);
        } else {
            processStrategy = new SamlStartVdaStrategy(vdaHeader, vdaHelpText, SignatureButtonLabelHolder.SIGN_SEND, vdaClientIpcCallback, error, contextAdapter, samlCompletionStrategy);
        }
        return new AuthClient(samlClientDelegate, processStrategy, httpClientBuilder);
    }

    public AuthClient createAuthClientForBinding(String bindingUrl, at.prilara.common.Error error, Delegate.Callback callback, EidForBindingProcessStrategy processStrategy) {
        at.prilara.authclient.Delegate delegate = new at.prilara.authclient.Delegate() {
            @Override
            public void error(Throwable e, Map<String, String> responseHeaders) {
                // The response headers are dropped; only the throwable reaches the error sink,
                // wrapped in a LoginException.
                error.error(new LoginException(e));
            }

            @Override
            public void success(String url) {
                // The success URL goes straight back to the binding callback so the binding flow
                // can resume with it.
                callback.resumeBindingWithAuthHandlerResponse(url);
            }
        };
        // This mutates the caller's strategy object, so an instance reused across calls keeps only
        // the most recent binding URL.
        processStrategy.setBindingUrl(bindingUrl);
        return new AuthClient(delegate, processStrategy, httpClientBuilder);
    }

    public AuthClient createAuthClientForOpenId(boolean hasActiveBinding,
                                              String bindingToken,
                                              VdaHeader vdaHeader,
                                              at.prilara.authclient.Delegate openidDelegate,
                                              boolean hideConsent,
                                              boolean returnSuccessUrl) {
        // The button label is fixed to SIGN_SEND and the help text to DEFAULT; the binding token,
        // header and three flags are passed through unchanged.
        EidOpenIdProcessStrategy processStrategy =
                new EidOpenIdProcessStrategy(
                        contextAdapter,
                        userInterfaceAdapter,
                        vdaClientIpcCallback,
                        keyStoreService,
                        vdaHeader,
                        bindingToken,
                        SignatureButtonLabelHolder.SIGN_SEND,
                        VdaHelpTextHolder.DEFAULT,
                        hasActiveBinding,
                        hideConsent,
                        returnSuccessUrl);
        // Unlike the other methods, this client takes a new DefaultHttpClientBuilder rather than
        // the injected builder, and it reports to the delegate supplied by the caller.
        return new AuthClient(openidDelegate, processStrategy, new DefaultHttpClientBuilder());
    }
}
