/*
 * Specialises the OpenID eID process for binding, where the authentication method is fixed in
 * advance instead of chosen by the user. showAuthSelection at once performs USE_EID or USE_EIDAS
 * depending on bindingAuthMethod, provided the dto lists that action, and reports an error
 * otherwise. Actions are posted straight through performAction with the dto's post URL and
 * parameters. After setBindingUrl, a redirect counts as success only if its URL starts with the
 * binding URL; before that, the parent's rule applies.
 */
package at.prilara.oegvat.openid;

import android.net.Uri;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.ContextAdapter;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.detail.LoginException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.utils.KeyStoreService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of the EidOpenIdProcessStrategy to handle binding calls
 */
public class EidForBindingProcessStrategy extends EidOpenIdProcessStrategy {

    private static final Logger log = LoggerFactory.getLogger(EidForBindingProcessStrategy.class);
    private final BindingAuthMethod bindingAuthMethod;
    /**
     * Null until setBindingUrl is called; once set, isRedirectForSuccess uses a prefix match
     * instead of the parent check.
     */
    private String bindingUrl;


    public EidForBindingProcessStrategy(boolean shouldHandle, ContextAdapter contextAdapter,
                                        UserInterfaceAdapter userInterfaceAdapter,
                                        VdaClientIpcCallback vdaClientIpcCallback,
                                        KeyStoreService keyStoreService,
                                        VdaHeader vdaHeader,
                                        SignatureButtonLabelHolder labelHolder,
                                        VdaHelpTextHolder vdaHelpTextHolder,
                                        BindingAuthMethod bindingAuthMethod) {
        super(contextAdapter, userInterfaceAdapter,
                vdaClientIpcCallback, keyStoreService, vdaHeader,
                null, labelHolder, vdaHelpTextHolder, false, true, true);

        this.shouldHandle = shouldHandle;
        this.bindingAuthMethod = bindingAuthMethod;
    }

    @Override
    public boolean isRedirectForSuccess(Uri urlToFollow) throws IOException {

        boolean isRedirect;

        if (bindingUrl != null) {
            // Plain string prefix test: with a binding URL ending in /done, both .../done?code=1
            // and .../done2 match.
            isRedirect = urlToFollow.toString().startsWith(bindingUrl);
            if (isRedirect) {
                log.debug("isRedirectForSuccess: true for " + urlToFollow);
            }
            return isRedirect;
        } else {
            return super.isRedirectForSuccess(urlToFollow);
        }

    }

    @Override
    UserInterfaceAdapter.PerformActionCallback getCallback(
            EidProcessDto dto, ProcessStrategy.Callback openIdCallback, UserInterfaceAdapter.CancelCallback cancelHandler) {

        // Each action is posted to the dto's post URL with its post parameters and the string
        // true.
        return action -> performAction(dto.getPostParams(), action, "true", dto.getPostUrl(), openIdCallback);
    }

    @Override
    void showAuthSelection(EidProcessDto dto, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error error) {

        // Set cancel callback to stop further actions
        UserInterfaceAdapter.PerformActionCallback callback =
                getCallback(dto, openIdCallback,
                        getCancelCallback(dto, openIdCallback, error));

        // determine allowed actions
        if (bindingAuthMethod == BindingAuthMethod.VDA) {
            log.debug("showAuthSelection: eID is preconfigured");
            // check if eID is supported
            if (dto.getActions().contains(EidProcessAction.USE_EID)) {
                // The eID action runs immediately; no selection screen is shown.
                callback.performAction(EidProcessAction.USE_EID);
            } else {
                log.error("showAuthSelection: AuthHandler does not support USE_EID");
                // A missing USE_EID is reported as a CertificateException, while a missing
                // USE_EIDAS below becomes a LoginException wrapping an UnexpectedErrorException.
                error.error(new CertificateException("Binding auth method not supported by AuthHandler"));
            }
        } else if (bindingAuthMethod == BindingAuthMethod.EIDAS) {
            if (dto.getActions().contains(EidProcessAction.USE_EIDAS)) {
                log.debug("showAuthSelection: EIDAS is preconfigured");
                callback.performAction(EidProcessAction.USE_EIDAS);
            } else {
                log.error("showAuthSelection: AuthHandler does not support USE_EIDAS");
                error.error(new LoginException(
                        new UnexpectedErrorException("Binding auth method not supported"))
                );
            }
        } else {
            // Any other bindingAuthMethod, including null, ends here, and no action is performed.
            log.error("showAuthSelection: nothing is preconfigured");
            error.error(new UnexpectedErrorException("Binding auth method not supported"));
        }
    }

    /**
     * Must be set before redirects are checked for the prefix rule to apply.
     */
    public void setBindingUrl(String bindingUrl) {
        this.bindingUrl = bindingUrl;
    }
}
