// Stand-in for the SAML service provider of the Auth tab (the web application behind the Settings
// tab's "SAML SP URL"): its page needs a login; without its session cookie it sends the user to the
// SAML IdP stand-in with an AuthnRequest, its assertion consumer service takes the artifact the IdP
// sends back, checks the assertion (SamlServiceProvider) and starts a session (cookie SPSESSION),
// and the page then shows the signed-in user.
package at.prilara.stubs.saml;

import static at.prilara.stubs.http.Exchanges.cookie;
import static at.prilara.stubs.http.Exchanges.newServer;
import static at.prilara.stubs.http.Exchanges.query;
import static at.prilara.stubs.http.Exchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP on 127.0.0.1, port chosen at start. {@link #getUrl()} is the page (BASE/sp/), BASE/sp/acs
 * the assertion consumer service.
 */
public final class SamlSpStandIn implements AutoCloseable {

    public static final String SESSION_COOKIE = "SPSESSION";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final SamlServiceProvider sp;
    /** session id -> signed-in subject */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private SamlSpStandIn(SamlIdpStandIn idp) throws Exception {
        server = newServer("/sp/", this::handle);
        sp = new SamlServiceProvider(getUrl(), getUrl() + "acs", idp);
    }

    /** Starts the SP on 127.0.0.1 with a port chosen by the system, sending its users to idp. */
    public static SamlSpStandIn start(SamlIdpStandIn idp) throws Exception {
        SamlSpStandIn s = new SamlSpStandIn(idp);
        s.server.start();
        return s;
    }

    /** "http://127.0.0.1:PORT/sp/": the page, and the SP's entity id. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sp/";
    }

    /** The subjects with a session here. */
    public Collection<String> getSignedIn() {
        return sessions.values();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/sp/acs")) {
                String subject;
                try {
                    subject = sp.subjectOf(query(ex).get("SAMLart"));
                } catch (GeneralSecurityException e) {
                    send(ex, 403, "text/html; charset=utf-8",
                            "<html><body><h1>Anmeldung fehlgeschlagen</h1><p>" + SamlIdpStandIn.escape(e.getMessage()) + "</p></body></html>");
                    return;
                }
                String session = new BigInteger(128, random).toString(16);
                sessions.put(session, subject);
                String relayState = query(ex).get("RelayState");
                ex.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/sp/; HttpOnly");
                ex.getResponseHeaders().set("Location", relayState != null && relayState.startsWith("/sp/") ? relayState : "/sp/");
                send(ex, 302, "text/plain", "");
                return;
            }
            String subject = sessions.get(String.valueOf(cookie(ex, SESSION_COOKIE)));
            if (subject == null) {
                ex.getResponseHeaders().set("Location", sp.loginUrl(path));
                send(ex, 302, "text/plain", "");
            } else {
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Anmeldung erfolgreich</h1>"
                        + "<p>Angemeldet als <span id=\"subject\">" + SamlIdpStandIn.escape(subject) + "</span></p></body></html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }
}
