// Stand-in for an OpenID Connect service provider that logs its users in with the eID login.
package at.prilara.stubs.eid;

import static at.prilara.stubs.http.Exchanges.enc;
import static at.prilara.stubs.http.Exchanges.newServer;
import static at.prilara.stubs.http.Exchanges.query;
import static at.prilara.stubs.http.Exchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an OpenID Connect service provider (relying party) that logs its users in with
 * the eID login ({@link EidLoginStandIn}): plain HTTP on 127.0.0.1, port chosen at start. The
 * Settings tab's OpenID SP URL points at {@link #getUrl()}.
 *
 * <p>GET BASE/sp/ starts a login: a fresh state and nonce, redirect to the provider's /authorize
 * (response_type code, its redirect URI BASE/sp/callback). GET BASE/sp/callback?code=&state= takes
 * the result back: the state must be one it issued, the code is traded at the provider's /token
 * (client_secret_post), the ID token's RS256 signature, issuer, audience, expiry and nonce are
 * checked; the page then names the user (and the mandator); a callback with error shows it.</p>
 */
public final class OpenIdSpStandIn implements AutoCloseable {

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final EidLoginStandIn provider;
    private final String clientId = "demo-sp";
    private final String secret;
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final List<String> logins = new CopyOnWriteArrayList<>();

    private OpenIdSpStandIn(EidLoginStandIn provider) throws IOException {
        this.provider = provider;
        this.secret = newId();
        server = newServer("/sp/", this::handle);
    }

    /** Starts the SP on 127.0.0.1 and registers it as a client of the provider. */
    public static OpenIdSpStandIn start(EidLoginStandIn provider) throws IOException {
        OpenIdSpStandIn s = new OpenIdSpStandIn(provider);
        s.server.start();
        provider.registerClient(s.clientId, s.secret, s.getUrl() + "callback");
        return s;
    }

    /** "http://127.0.0.1:PORT/sp/" */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sp/";
    }

    /** Who logged in, in order: "sub" or "sub for mandator". */
    public List<String> getLogins() {
        return logins;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            if ("/sp/".equals(path)) {
                String state = newId();
                String nonce = newId();
                nonces.put(state, nonce);
                ex.getResponseHeaders().add("Location", provider.getBaseUrl() + "/authorize?response_type=code&scope=openid"
                        + "&client_id=" + clientId + "&redirect_uri=" + enc(getUrl() + "callback")
                        + "&state=" + state + "&nonce=" + nonce);
                send(ex, 302, "text/plain", "");
            } else if ("/sp/callback".equals(path)) {
                String nonce = nonces.remove(String.valueOf(q.get("state")));
                if (nonce == null) {
                    page(ex, 400, "Unbekannter Anmeldevorgang");
                } else if (q.get("code") == null) {
                    page(ex, 401, "Anmeldung fehlgeschlagen: " + q.get("error") + " " + q.get("error_description"));
                } else {
                    JSONObject claims = redeem(q.get("code"), nonce);
                    String who = claims.getString("sub") + (claims.has("mandator") ? " for " + claims.getString("mandator") : "");
                    logins.add(who);
                    page(ex, 200, "Angemeldet: " + claims.getString("name")
                            + (claims.has("mandator") ? " in Vertretung von " + claims.getString("mandator") : ""));
                }
            } else {
                page(ex, 404, "Nicht gefunden");
            }
        } catch (Exception e) {
            page(ex, 500, "Anmeldung fehlgeschlagen: " + e.getMessage());
        }
    }

    /** The token request and the checks of the ID token it gives. */
    private JSONObject redeem(String code, String nonce) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(provider.getBaseUrl() + "/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "grant_type=authorization_code&code=" + enc(code)
                + "&redirect_uri=" + enc(getUrl() + "callback")
                + "&client_id=" + clientId + "&client_secret=" + enc(secret);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("token endpoint: " + c.getResponseCode());
        }
        String idToken = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("id_token");
        String[] parts = idToken.split("\\.");
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(provider.getTokenSigningKey());
        rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (!rs256.verify(Base64.getUrlDecoder().decode(parts[2])) || !provider.getBaseUrl().equals(claims.optString("iss"))
                || !clientId.equals(claims.optString("aud")) || !nonce.equals(claims.optString("nonce"))
                || claims.optLong("exp") < System.currentTimeMillis() / 1000) {
            throw new IOException("ID token not valid");
        }
        return claims;
    }

    private static void page(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<html><body><p>" + text + "</p></body></html>");
    }

    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
