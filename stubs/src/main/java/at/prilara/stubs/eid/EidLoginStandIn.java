// Stand-in for the eID login: the OpenID provider and its auth handler.
package at.prilara.stubs.eid;

import static at.prilara.stubs.http.Exchanges.enc;
import static at.prilara.stubs.http.Exchanges.newServer;
import static at.prilara.stubs.http.Exchanges.parseForm;
import static at.prilara.stubs.http.Exchanges.readBody;
import static at.prilara.stubs.http.Exchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.security.auth.x500.X500Principal;

/**
 * Stands in for the eID login: the OpenID provider (BASE/authorize, BASE/token) and its auth
 * handler, the JSON steps that at.prilara.authclient.AuthClient with the process strategies of
 * at.prilara.oegvat.openid (EidOpenIdProcessStrategy, EidForBindingProcessStrategy,
 * EidasForBindingProcessStrategy) speaks. Plain HTTP on 127.0.0.1, port chosen at start.
 *
 * <p>A login is a process with a pending id (form param "pendingid" of every view). It starts at
 * BASE/authHandler?token=ID after a redirect carrying "X-authHandlerOp: start": from /authorize
 * for an OpenID client registered with {@link #registerClient}, or from a binding service that
 * asked {@link #startLogin} for the URL (the binding tab's B1 and B2 go through here: the binding
 * service redirects the app there with "X-authHandlerOp: start"; when the user is authenticated the
 * given hook gets the subject and the app is redirected to the return URL, which must start with
 * the binding URL, with "X-authHandlerOp: end").</p>
 *
 * <p>Views (GET BASE/authHandler, POST BASE/authHandler/submit): "authSelection" (OpenID: actions
 * useBindingAuth / useeID with consent and uiOptions, the consent stored per app id and client;
 * binding: useeID / useeIDAS); useBindingAuth gives "bindingAuth" with a fresh challenge, whose
 * challengeResponse must be a JWS over it signed by the binding key, its certificate (x5c) issued
 * by a CA given to {@link #trustBindingIssuer} (else "error_message" 1201); then
 * "mandateSelection" when {@link #offerMandates} gave mandators (answered with confirm and
 * selectionKey); stopAuthProcess ends the process. useeID (OpenID, and B1: the binding tab's
 * eID / VDA login) answers with an SL2.0 "call" to the VDA (header X-SL20Operation) carrying a
 * createCAdES command whose dataUrl is BASE/authHandler/sl20: the VDA's answer posted there
 * (slcommand) authenticates the holder of the signing certificate when a CA given to
 * {@link #trustSignatureIssuer} (the signing service's) issued it; B1 is then
 * {@code binding.setLogin(eid::startLogin); eid.trustSignatureIssuer(signing.getCaCertificate())}
 * (see EidLoginVdaStepTest). useeIDAS (B2) gives "qrCodeScanOperation" whose msg.resumeInWeb is
 * the browser page BASE/eidas?pendingid=ID: it shows the QR code the app scans
 * and takes the eIDAS identifier (POST eidasId); the app posts qrCodeResult to
 * BASE/authHandler/eidas ("waitForAuthFinished") and polls it (GET, header X-BINDING-WAIT_AUTH)
 * with 503 / Retry-After until the browser leg is done. The end of an OpenID login is a redirect
 * to redirect_uri with code and state; /token (client_secret_post) trades the code for an ID token
 * (RS256, key {@link #getTokenSigningKey()}) with sub, name, nonce and the chosen mandator.</p>
 */
public final class EidLoginStandIn implements AutoCloseable {

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final KeyPair tokenKey;
    private final Map<String, String[]> clients = new ConcurrentHashMap<>();
    private final Map<String, Process> processes = new ConcurrentHashMap<>();
    private final Map<String, Process> codes = new ConcurrentHashMap<>();
    private final Set<String> storedConsents = ConcurrentHashMap.newKeySet();
    private final List<X509Certificate> bindingIssuers = new CopyOnWriteArrayList<>();
    private final List<X509Certificate> signatureIssuers = new CopyOnWriteArrayList<>();
    private final List<String> mandators = new CopyOnWriteArrayList<>();
    private volatile Process lastProcess;

    /** One login: an OpenID authorization request or a binding service's login. */
    private static final class Process {
        final String id;
        final String clientId;
        final String redirectUri;
        final String state;
        final String nonce;
        final String returnUrl;
        final Consumer<String> onAuthenticated;
        String appId;
        String challenge;
        boolean storeConsent;
        String subject;
        String name;
        String mandator;
        String qrCode;
        boolean qrScanned;
        String transactionId;
        String status = "started";

        Process(String id, String clientId, String redirectUri, String state, String nonce,
                String returnUrl, Consumer<String> onAuthenticated) {
            this.id = id;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.state = state;
            this.nonce = nonce;
            this.returnUrl = returnUrl;
            this.onAuthenticated = onAuthenticated;
        }
    }

    private EidLoginStandIn() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        tokenKey = rsa.generateKeyPair();
        server = newServer("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1 with a port chosen by the system. */
    public static EidLoginStandIn start() throws Exception {
        EidLoginStandIn s = new EidLoginStandIn();
        s.server.start();
        return s;
    }

    /** "http://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The public key that signs the ID tokens. */
    public PublicKey getTokenSigningKey() {
        return tokenKey.getPublic();
    }

    /** An OpenID client (service provider) with its secret and its one redirect URI. */
    public void registerClient(String clientId, String secret, String redirectUri) {
        clients.put(clientId, new String[]{secret, redirectUri});
    }

    /** Binding certificates issued by this CA are accepted for binding authentication. */
    public void trustBindingIssuer(X509Certificate ca) {
        bindingIssuers.add(ca);
    }

    /** Signatures of the VDA (SL2.0 signedPayload) whose certificate this CA issued are accepted for useeID. */
    public void trustSignatureIssuer(X509Certificate ca) {
        signatureIssuers.add(ca);
    }

    /** The user may act for these mandators: OpenID logins then ask for a mandate. */
    public void offerMandates(String... names) {
        mandators.clear();
        mandators.addAll(List.of(names));
    }

    /**
     * A binding service's login: the URL (with "?token=") to redirect the app to; once the user
     * is authenticated, onAuthenticated gets the subject and the app goes on to returnUrl.
     */
    public String startLogin(String returnUrl, Consumer<String> onAuthenticated) {
        Process p = new Process(newId(), null, null, null, null, returnUrl, onAuthenticated);
        processes.put(p.id, p);
        lastProcess = p;
        return getBaseUrl() + "/authHandler?token=" + p.id;
    }

    /** Where the latest login stands: started, challenged, authenticated, refused, stopped, done. */
    public String getLastLoginStatus() {
        Process p = lastProcess;
        return p == null ? null : p.status;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ********************************
    // HTTP
    // ********************************

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equals(ex.getRequestMethod());
            Map<String, String> params = parseForm(get ? ex.getRequestURI().getRawQuery() : readBody(ex));
            if ("/authorize".equals(path)) {
                authorize(ex, params);
            } else if ("/authHandler".equals(path)) {
                Process p = processes.get(String.valueOf(params.get("token")));
                if (p == null) {
                    send(ex, 404, "text/plain", "unknown login");
                    return;
                }
                p.appId = ex.getRequestHeaders().getFirst("X-Binding-Token");
                sendJson(ex, authSelection(p));
            } else if ("/authHandler/submit".equals(path)) {
                submit(ex, params);
            } else if ("/authHandler/sl20".equals(path)) {
                sl20Result(ex, params.get("slcommand"));
            } else if ("/authHandler/eidas".equals(path)) {
                eidas(ex, get ? ex.getRequestHeaders().getFirst("X-BINDING-WAIT_AUTH") : params.get("pendingid"),
                        get ? null : params.get("qrCodeResult"));
            } else if ("/eidas".equals(path)) {
                eidasWeb(ex, params);
            } else if ("/token".equals(path)) {
                token(ex, params);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] client = clients.get(String.valueOf(q.get("client_id")));
        if (client == null || !client[1].equals(q.get("redirect_uri")) || !"code".equals(q.get("response_type"))) {
            send(ex, 400, "text/plain", "invalid_request");
            return;
        }
        Process p = new Process(newId(), q.get("client_id"), q.get("redirect_uri"), q.get("state"), q.get("nonce"), null, null);
        processes.put(p.id, p);
        lastProcess = p;
        ex.getResponseHeaders().add("X-authHandlerOp", "start");
        redirect(ex, getBaseUrl() + "/authHandler?token=" + p.id);
    }

    private JSONObject authSelection(Process p) throws JSONException {
        JSONObject view = view(p, "authSelection", "submit");
        if (p.returnUrl != null) {
            return view.put("actions", new JSONArray().put("useeID").put("useeIDAS"));
        }
        JSONArray consent = new JSONArray().put(attribute("urn:eidgvat:attributes.bpk", "Bereichsspezifisches Personenkennzeichen"));
        JSONArray info = new JSONArray().put(attribute("urn:oid:2.5.4.42", "Vorname"))
                .put(attribute("urn:oid:2.5.4.4", "Familienname"));
        return view.put("actions", new JSONArray().put("useBindingAuth").put("useeID"))
                .put("consent", new JSONObject().put("appId", p.clientId).put("countryCode", "AT")
                        .put("friendlyName", p.clientId).put("publicSp", true)
                        .put("attributes", new JSONObject().put("info", info).put("consent", consent)))
                .put("uiOptions", new JSONObject().put("serviceUrl", p.redirectUri).put("spFriendlyName", p.clientId)
                        .put("storeConsent", "true")
                        .put("userConsentStored", String.valueOf(storedConsents.contains(p.appId + " " + p.clientId))));
    }

    private void submit(HttpExchange ex, Map<String, String> f) throws Exception {
        Process p = processes.get(String.valueOf(f.get("pendingid")));
        if (p == null || "done".equals(p.status) || "stopped".equals(p.status)) {
            send(ex, 404, "text/plain", "unknown login");
        } else if ("true".equals(f.get("stopAuthProcess"))) {
            p.status = "stopped";
            if (p.redirectUri != null) {
                redirect(ex, p.redirectUri + "?error=access_denied&error_description=stopped&state=" + enc(p.state));
            } else {
                sendJson(ex, error(p, "1005", "Abbruch durch den Benutzer"));
            }
        } else if ("true".equals(f.get("useBindingAuth"))) {
            if (p.challenge != null) {
                // asked again without answering the challenge: the app holds no binding
                p.status = "refused";
                sendJson(ex, error(p, "1200", "Keine Bindung"));
                return;
            }
            p.challenge = newId();
            p.storeConsent = "true".equals(f.get("storeConsent"));
            p.status = "challenged";
            sendJson(ex, view(p, "bindingAuth", "submit").put("challenge", p.challenge));
        } else if (f.get("challengeResponse") != null) {
            String subject = p.challenge == null ? null : verifyBindingJws(f.get("challengeResponse"), p.challenge);
            if (subject == null) {
                p.status = "refused";
                sendJson(ex, error(p, "1201", "Bindung nicht anerkannt"));
                return;
            }
            p.challenge = null;
            p.subject = subject;
            p.name = commonName(subject);
            if (p.storeConsent) {
                storedConsents.add(p.appId + " " + p.clientId);
            }
            authenticated(ex, p);
        } else if ("true".equals(f.get("confirm")) && p.subject != null) {
            String key = String.valueOf(f.get("selectionKey"));
            int i = key.startsWith("m") ? Integer.parseInt(key.substring(1)) : -1;
            if (i < 0 || i >= mandators.size()) {
                sendJson(ex, error(p, "9199", "Unbekannte Vollmacht"));
                return;
            }
            p.mandator = mandators.get(i);
            finish(ex, p);
        } else if ("true".equals(f.get("useeID"))) {
            sl20Request(ex, p);
        } else if ("true".equals(f.get("useeIDAS")) && p.returnUrl != null) {
            p.qrCode = "eidas-" + newId();
            sendJson(ex, view(p, "qrCodeScanOperation", "eidas")
                    .put("msg", new JSONObject().put("resumeInWeb", getBaseUrl() + "/eidas?pendingid=" + p.id)));
        } else {
            sendJson(ex, error(p, "9199", "Nicht unterstuetzt"));
        }
    }

    private void authenticated(HttpExchange ex, Process p) throws Exception {
        p.status = "authenticated";
        if (p.returnUrl == null && !mandators.isEmpty()) {
            JSONArray mandates = new JSONArray();
            for (int i = 0; i < mandators.size(); i++) {
                mandates.put(new JSONObject().put("mandator", mandators.get(i)).put("selectionKey", "m" + i)
                        .put("content", "Vertretung fuer " + p.name));
            }
            sendJson(ex, view(p, "mandateSelection", "submit").put("mandates", mandates));
        } else {
            finish(ex, p);
        }
    }

    /** The end of a login: the code back to the OpenID client, or the binding service's hook. */
    private void finish(HttpExchange ex, Process p) throws IOException {
        p.status = "done";
        ex.getResponseHeaders().add("X-authHandlerOp", "end");
        if (p.returnUrl != null) {
            p.onAuthenticated.accept(p.subject);
            redirect(ex, p.returnUrl);
        } else {
            String code = newId();
            codes.put(code, p);
            redirect(ex, p.redirectUri + "?code=" + code + "&state=" + enc(p.state));
        }
    }

    /**
     * useeID: an SL2.0 call to the VDA (X-SL20Operation) with the command it signs; its answer
     * comes back to BASE/authHandler/sl20 (dataUrl).
     */
    private void sl20Request(HttpExchange ex, Process p) throws Exception {
        p.transactionId = newId();
        JSONObject command = new JSONObject().put("v", "10").put("reqID", newId()).put("transactionID", p.transactionId)
                .put("payload", new JSONObject().put("name", "createCAdES").put("params", new JSONObject()
                        .put("content", "Anmeldung" + (p.clientId != null ? " bei " + p.clientId : " zur Bindung") + ", Vorgang " + p.id)
                        .put("dataUrl", getBaseUrl() + "/authHandler/sl20")));
        JSONObject call = new JSONObject().put("v", "10").put("reqID", newId()).put("transactionID", p.transactionId)
                .put("payload", new JSONObject().put("name", "call").put("params", new JSONObject()
                        .put("url", "https://www.handy-signatur.at/mobile/https-security-layer-request/default.aspx")
                        .put("method", "POST").put("reqParams", new JSONObject().put("slcommand", b64(command.toString())))));
        ex.getResponseHeaders().add("X-SL20Operation", "call");
        sendJson(ex, call);
    }

    /** The VDA's answer: the command signed with a certificate of a trusted issuer authenticates its holder. */
    private void sl20Result(HttpExchange ex, String slcommand) throws Exception {
        JSONObject answer = new JSONObject(new String(Base64.getUrlDecoder().decode(String.valueOf(slcommand).replace("=", "")), StandardCharsets.UTF_8));
        Process p = null;
        for (Process candidate : processes.values()) {
            if (candidate.transactionId != null && candidate.transactionId.equals(answer.optString("transactionID"))) {
                p = candidate;
            }
        }
        if (p == null || "done".equals(p.status)) {
            send(ex, 404, "text/plain", "unknown login");
            return;
        }
        String jws = answer.getJSONObject("payload").getJSONObject("result").getString("signedPayload");
        String subject = verifyJws(jws, signatureIssuers);
        String[] parts = jws.split("\\.");
        if (subject == null || !p.transactionId.equals(new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).optString("transactionID"))) {
            p.status = "refused";
            sendJson(ex, error(p, "1201", "Signatur nicht anerkannt"));
            return;
        }
        p.transactionId = null;
        p.subject = subject;
        p.name = commonName(subject);
        authenticated(ex, p);
    }

    /** The app's side of the eIDAS hand-over: the scanned code, then polling. */
    private void eidas(HttpExchange ex, String pendingId, String qrCodeResult) throws Exception {
        Process p = processes.get(String.valueOf(pendingId));
        if (p == null || p.qrCode == null) {
            send(ex, 404, "text/plain", "unknown login");
        } else if (qrCodeResult != null) {
            if (!p.qrCode.equals(qrCodeResult)) {
                sendJson(ex, error(p, "9199", "QR-Code passt nicht"));
                return;
            }
            p.qrScanned = true;
            sendJson(ex, view(p, "waitForAuthFinished", "eidas"));
        } else if (p.qrScanned && p.subject != null) {
            finish(ex, p);
        } else {
            ex.getResponseHeaders().add("Retry-After", "1");
            send(ex, 503, "text/plain", "");
        }
    }

    /** The browser leg of eIDAS: the page with the QR code, then the eIDAS identifier. */
    private void eidasWeb(HttpExchange ex, Map<String, String> f) throws IOException {
        Process p = processes.get(String.valueOf(f.get("pendingid")));
        if (p == null || p.qrCode == null) {
            send(ex, 404, "text/plain", "unknown login");
        } else if (f.get("eidasId") != null && p.qrScanned) {
            p.subject = "CN=" + f.get("eidasId").replaceAll("[,=+<>#;\"\\\\]", "") + ",C=" + f.get("eidasId").substring(0, 2);
            p.name = commonName(p.subject);
            p.status = "authenticated";
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Angemeldet: " + p.name
                    + "</p><p>Weiter in der App.</p></body></html>");
        } else {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p>QR-Code mit der App scannen:</p><pre id=\"qr\">"
                    + p.qrCode + "</pre><form method=\"post\" action=\"/eidas\"><input type=\"hidden\" name=\"pendingid\" value=\""
                    + p.id + "\"><input name=\"eidasId\"><button>Mit eIDAS anmelden</button></form></body></html>");
        }
    }

    private void token(HttpExchange ex, Map<String, String> f) throws Exception {
        String[] client = clients.get(String.valueOf(f.get("client_id")));
        Process p = codes.remove(String.valueOf(f.get("code")));
        if (client == null || !client[0].equals(f.get("client_secret")) || p == null
                || !p.clientId.equals(f.get("client_id")) || !p.redirectUri.equals(f.get("redirect_uri"))
                || !"authorization_code".equals(f.get("grant_type"))) {
            ex.getResponseHeaders().add("Content-Type", "application/json");
            send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant").toString());
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", getBaseUrl()).put("aud", p.clientId).put("sub", p.subject)
                .put("name", p.name).put("nonce", p.nonce).put("iat", now).put("exp", now + 300);
        if (p.mandator != null) {
            claims.put("mandator", p.mandator);
        }
        String signingInput = b64(new JSONObject().put("alg", "RS256").put("typ", "JWT").toString())
                + "." + b64(claims.toString());
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initSign(tokenKey.getPrivate());
        rs256.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        String idToken = signingInput + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(rs256.sign());
        send(ex, 200, "application/json", new JSONObject().put("access_token", newId()).put("token_type", "Bearer")
                .put("id_token", idToken).toString());
    }

    // ********************************
    // binding authentication
    // ********************************

    /** The certificate's subject when the JWS is the challenge signed by a trusted binding; else null. */
    private String verifyBindingJws(String jws, String challenge) {
        String subject = verifyJws(jws, bindingIssuers);
        return subject != null && challenge.equals(new String(Base64.getUrlDecoder().decode(jws.split("\\.")[1]),
                StandardCharsets.UTF_8)) ? subject : null;
    }

    /** The subject of the JWS's certificate (x5c) when a CA of the list issued it and it signed the JWS; else null. */
    private static String verifyJws(String jws, List<X509Certificate> issuers) {
        try {
            String[] parts = jws.split("\\.");
            JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(header.getJSONArray("x5c").getString(0))));
            cert.checkValidity();
            boolean trusted = false;
            for (X509Certificate ca : issuers) {
                if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    cert.verify(ca.getPublicKey());
                    trusted = true;
                }
            }
            String alg = header.getString("alg");
            Signature signature = Signature.getInstance(alg.startsWith("ES") ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
            signature.initVerify(cert.getPublicKey());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            boolean valid = signature.verify(Base64.getUrlDecoder().decode(parts[2]));
            return trusted && valid ? cert.getSubjectX500Principal().getName(X500Principal.RFC2253) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ********************************
    // helpers
    // ********************************

    private JSONObject view(Process p, String viewName, String submitEndpoint) throws JSONException {
        return new JSONObject()
                .put("form", new JSONObject().put("viewName", viewName)
                        .put("contextPath", getBaseUrl() + "/authHandler/").put("submitEndpoint", submitEndpoint))
                .put("params", new JSONObject().put("pendingid", p.id));
    }

    private JSONObject error(Process p, String code, String message) throws JSONException {
        return view(p, "error_message", "submit")
                .put("msg", new JSONObject().put("extErrorCode", code).put("errorMessage", message));
    }

    private static JSONObject attribute(String urn, String friendlyName) throws JSONException {
        return new JSONObject().put("urn", urn).put("friendlyName", friendlyName);
    }

    private static String commonName(String dn) {
        for (String rdn : dn.split(",")) {
            if (rdn.trim().startsWith("CN=")) {
                return rdn.trim().substring(3);
            }
        }
        return dn;
    }

    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private void sendJson(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json", body.toString());
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", "");
    }
}
