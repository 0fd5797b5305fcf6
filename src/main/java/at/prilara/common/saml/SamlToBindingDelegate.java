/*
 * SAML delegate whose success does nothing. Each error is wrapped as BindingClientException using
 * the context adapter, logged at error level and forwarded to the Error sink. The httpError map is
 * not used.
 */
package at.prilara.common.saml;

import at.prilara.authclient.Delegate;
import at.prilara.common.ContextAdapter;
import at.prilara.common.exception.general.BindingClientException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlToBindingDelegate implements Delegate {
    private static final Logger log = LoggerFactory.getLogger(SamlToBindingDelegate.class);

    private final at.prilara.common.Error error;

    private final ContextAdapter contextAdapter;

    public SamlToBindingDelegate(at.prilara.common.Error error, ContextAdapter contextAdapter) {
        this.error = error;
        this.contextAdapter = contextAdapter;
    }

    @Override
    public void success(String url) {
    }

    @Override
    public void error(Throwable t, Map<String, String> httpError) {
        final Throwable wrapped = BindingClientException.build(t, contextAdapter);
        log.error("error", wrapped);
        error.error(wrapped);
    }
}
