/*
 * SAML delegate whose success is a no-op. Errors are wrapped as AuthenticationException using the
 * context adapter and sent to the Error sink, and httpError is ignored.
 */
package at.prilara.common.saml;

import at.prilara.authclient.Delegate;
import at.prilara.common.ContextAdapter;
import at.prilara.common.exception.general.AuthenticationException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlToCordovaDelegate implements Delegate {
    private static final Logger log = LoggerFactory.getLogger(SamlToCordovaDelegate.class);

    private final ContextAdapter contextAdapter;

    private final at.prilara.common.Error error;

    public SamlToCordovaDelegate(ContextAdapter contextAdapter, at.prilara.common.Error error) {
        this.contextAdapter = contextAdapter;
        this.error = error;
    }

    @Override
    public void success(String url) {
        // intentionally left blank
    }

    @Override
    public void error(Throwable t, Map<String, String> httpError) {
        final Throwable wrapped = AuthenticationException.build(t, contextAdapter);
        // Logged at debug level, whereas SamlToBindingDelegate logs its wrapped errors at error
        // level.
        log.debug("error", wrapped);
        this.error.error(wrapped);
    }
}
