// Stand-in for the binding service and its revocation endpoint.
package at.prilara.stubs.binding;

import static at.prilara.stubs.http.Exchanges.cookie;
import static at.prilara.stubs.http.Exchanges.newServer;
import static at.prilara.stubs.http.Exchanges.parseForm;
import static at.prilara.stubs.http.Exchanges.readBody;
import static at.prilara.stubs.http.Exchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the binding service (and its revocation endpoint) that
 * at.prilara.bindingclient.BindingClient and RemoteRevocationService talk to.
 *
 * <p>Plain HTTP on 127.0.0.1, port chosen at start; the binding URL for the app's Settings
 * (DataStore "bindingUrl") is {@link #getBindingUrl()}. Sessions are kept by the cookie
 * {@link #SESSION_COOKIE}. JWS (params, revocation token) are ES256 under the stand-in's own key
 * (the app's JwtSignatureVerifier is the NullSignatureVerifier, so nothing is pinned); the
 * certificates are minted from the CSRs by a local CA whose name carries the environment in its OU
 * ("T-Binding"), which BindingClient.extractEnvironment reads.</p>
 *
 * <ul>
 * <li>GET BINDING/params?os=&amp;packageName= : signed params (subject, postUrl "csr", appName,
 * attestationChallenge, curveName secp256r1).</li>
 * <li>POST BINDING/csr {csr, attestationChain, params, deviceInfo, previousAppId, currentAppId}:
 * {certificate, revocationToken, logoutUrl} (the CSR's signature checked, and its key attested
 * with the params' challenge, else problem "AttestationServiceException"); POST
 * BINDING/resume/CURRENT/PREVIOUS (empty body): the same for the post kept in the session while
 * it logged in. GET BINDING/logout ends the session. Errors are problem details.</li>
 * <li>POST BASE/revocation with "Authorization: Bearer TOKEN" and {"appIdList":[..],"reason":2|9}:
 * recorded in {@link #getRevocations()}; {@link #setRefuseRevocation} makes it answer 500.</li>
 * </ul>
 *
 * <p>LOGIN. Without {@link #setLoginUrl} or {@link #setLogin} every session counts as logged in (subject
 * {@link #DEFAULT_SUBJECT}). With a login URL (a SAML IdP's SSO address), a session that has not
 * logged in is sent there by a 302 as the answer to the params request:
 * LOGIN?SAMLRequest=(deflated AuthnRequest, ID "_" + session id, AssertionConsumerServiceURL
 * BINDING/saml/acs)&amp;RelayState=SESSION_ID. The IdP's form posts SAMLResponse + RelayState to
 * BINDING/saml/acs, where the reader given to {@link #setAssertionReader} turns the SAMLResponse
 * into the subject (null: refused).</p>
 * <p>Or {@link #setLogin}: an auth handler that gives out its own login URL for the CSR post
 * (e.g. {@code binding.setLogin(eidLogin::startLogin)}), with a callback that marks the session;
 * the 302 carries the header "X-authHandlerOp: start" and the post is kept in the session until
 * BindingClient follows the handler's redirect back with the POST to BINDING/resume/....</p>
 */
public final class BindingServiceStandIn implements AutoCloseable {

    public static final String SESSION_COOKIE = "BINDINGSESSION";
    public static final String DEFAULT_SUBJECT = "CN=Max Mustermann,SERIALNUMBER=BF:stand-in-bpk";
    private static final long VALIDITY_MILLIS = 2L * 365 * 24 * 3600 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final KeyPair jwsKey;
    private final KeyPair caKey;
    private final X500Name caName;
    private final X509Certificate caCert;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();
    private final List<Revocation> revocations = new CopyOnWriteArrayList<>();
    private volatile String loginUrl;
    private volatile BiFunction<String, Consumer<String>, String> login;
    private volatile Function<String, String> assertionReader = samlResponse -> null;
    private volatile boolean refuseRevocation;

    /** A client's session: login state, the params it was given, a CSR post waiting for the login. */
    static final class Session {
        final String id;
        volatile String subject;
        volatile String challenge;
        volatile JSONObject pendingPost;

        Session(String id) {
            this.id = id;
        }
    }

    /** A certificate issued for an app id. */
    public static final class Binding {
        public final String subject;
        public final BigInteger serial;
        public final String appId;

        Binding(String subject, BigInteger serial, String appId) {
            this.subject = subject;
            this.serial = serial;
            this.appId = appId;
        }
    }

    /** A revocation request that was accepted. */
    public static final class Revocation {
        public final List<String> appIds;
        public final int reason;

        Revocation(List<String> appIds, int reason) {
            this.appIds = appIds;
            this.reason = reason;
        }
    }

    private BindingServiceStandIn(String environment) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        jwsKey = generator.generateKeyPair();
        caKey = generator.generateKeyPair();
        caName = new X500Name("CN=Binding Stand-in CA,OU=" + environment + "-Binding,O=Stand-in");
        Date now = new Date();
        caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName,
                BigInteger.ONE, new Date(now.getTime() - 60_000), new Date(now.getTime() + 2 * VALIDITY_MILLIS),
                caName, caKey.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey.getPrivate())));
        server = newServer("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1 (port chosen by the system); environment T. */
    public static BindingServiceStandIn start() throws Exception {
        BindingServiceStandIn s = new BindingServiceStandIn("T");
        s.server.start();
        return s;
    }

    /** "http://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The binding URL to put into the app's settings: BASE/binding */
    public String getBindingUrl() {
        return getBaseUrl() + "/binding";
    }

    /** The CA that issues the binding certificates (for whoever checks a binding's signature). */
    public X509Certificate getCaCertificate() {
        return caCert;
    }

    /** The SAML IdP unauthenticated sessions are sent to (see the class comment); null: no login needed. */
    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * An auth handler that hands out its own login URLs: login.apply(returnUrl, onAuthenticated)
     * gives the redirect target for a session's CSR post; onAuthenticated.accept(subject) marks
     * the session logged in (e.g. EidLoginStandIn::startLogin). Set instead of a login URL.
     */
    public void setLogin(BiFunction<String, Consumer<String>, String> login) {
        this.login = login;
    }

    /** Reads a SAMLResponse posted to the ACS: the subject it asserts, or null when not valid. */
    public void setAssertionReader(Function<String, String> assertionReader) {
        this.assertionReader = assertionReader;
    }

    /** The revocation endpoint answers 500 (problem details) while set. */
    public void setRefuseRevocation(boolean refuse) {
        this.refuseRevocation = refuse;
    }

    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }

    public List<Revocation> getRevocations() {
        return Collections.unmodifiableList(revocations);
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
            String method = ex.getRequestMethod();
            if (path.equals("/revocation") && method.equals("POST")) {
                revoke(ex);
                return;
            }
            if (!path.startsWith("/binding/")) {
                problem(ex, 404, "NotFound", path);
                return;
            }
            String step = path.substring("/binding/".length());
            Session session = session(ex);
            if (step.equals("params") && method.equals("GET")) {
                params(ex, session);
            } else if (step.equals("csr") && method.equals("POST")) {
                postCsr(ex, session, new JSONObject(readBody(ex)));
            } else if (step.startsWith("resume/") && method.equals("POST")) {
                resume(ex, session);
            } else if (step.equals("saml/acs") && method.equals("POST")) {
                assertionConsumer(ex);
            } else if (step.equals("logout")) {
                sessions.remove(session.id);
                send(ex, 200, "application/json", "{}");
            } else {
                problem(ex, 404, "NotFound", path);
            }
        } catch (Exception e) {
            problem(ex, 400, "BadRequest", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The session of the request's cookie, or a new one (set as cookie on the answer). */
    private Session session(HttpExchange ex) {
        String known = cookie(ex, SESSION_COOKIE);
        if (known != null && sessions.containsKey(known)) {
            return sessions.get(known);
        }
        Session session = new Session(randomId());
        if (loginUrl == null && login == null) {
            session.subject = DEFAULT_SUBJECT;
        }
        sessions.put(session.id, session);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/");
        return session;
    }

    private void params(HttpExchange ex, Session session) throws Exception {
        if (session.subject == null && loginUrl != null) {
            ex.getResponseHeaders().add("Location", samlLoginLocation(session));
            send(ex, 302, "text/plain", "");
            return;
        }
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        session.challenge = Base64.getEncoder().encodeToString(randomBytes(32));
        JSONObject params = new JSONObject()
                // before an auth-handler login the subject is not known yet: the session stands for it
                .put("subject", session.subject != null ? session.subject : "CN=" + session.id)
                .put("postUrl", "csr")
                .put("appName", "Stand-in binding for " + query.get("packageName"))
                .put("attestationChallenge", session.challenge)
                .put("curveName", "secp256r1")
                .put("sid", session.id)
                .put("iat", System.currentTimeMillis() / 1000);
        send(ex, 200, "application/jose", sign(params));
    }

    private void postCsr(HttpExchange ex, Session session, JSONObject post) throws Exception {
        JSONObject params = verify(post.optString("params"));
        if (params == null || !session.id.equals(params.optString("sid"))
                || !params.optString("attestationChallenge").equals(session.challenge)) {
            problem(ex, 400, "InvalidParamsException", "params not issued to this session");
            return;
        }
        if (session.subject == null) {
            session.pendingPost = post;
            ex.getResponseHeaders().add("Location", login.apply(getBindingUrl() + "/resume", subject -> session.subject = subject));
            ex.getResponseHeaders().add("X-authHandlerOp", "start");
            send(ex, 302, "text/plain", "");
            return;
        }
        issue(ex, session, post);
    }

    private void resume(HttpExchange ex, Session session) throws Exception {
        JSONObject post = session.pendingPost;
        if (session.subject == null || post == null) {
            problem(ex, 401, "NotAuthenticatedException", "no login or no CSR in this session");
            return;
        }
        session.pendingPost = null;
        issue(ex, session, post);
    }

    /** Mints the certificate from the CSR and answers {certificate, revocationToken, logoutUrl}. */
    private void issue(HttpExchange ex, Session session, JSONObject post) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(post.getString("csr")));
        PublicKey csrKey = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csrKey))) {
            problem(ex, 400, "InvalidCsrException", "CSR signature not valid");
            return;
        }
        if (!attested(post.optJSONArray("attestationChain"), csr, Base64.getDecoder().decode(session.challenge))) {
            problem(ex, 400, "AttestationServiceException", "ERROR_FROM_DEVICE");
            return;
        }
        BigInteger serial = new BigInteger(64, random);
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, serial,
                new Date(now.getTime() - 60_000), new Date(now.getTime() + VALIDITY_MILLIS),
                new X500Name(session.subject), SubjectPublicKeyInfo.getInstance(csr.getSubjectPublicKeyInfo().getEncoded()));
        byte[] certificate = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey.getPrivate())).getEncoded();
        String appId = post.optString("currentAppId", null);
        bindings.add(new Binding(session.subject, serial, appId));

        String revocationToken = sign(new JSONObject()
                .put("iss", getBindingUrl())
                .put("url", getBaseUrl() + "/revocation")
                .put("sub", session.subject)
                .put("serial", serial.toString(16))
                .put("appId", appId)
                .put("iat", now.getTime() / 1000));
        JSONObject answer = new JSONObject()
                .put("certificate", Base64.getEncoder().encodeToString(certificate))
                .put("revocationToken", revocationToken)
                .put("logoutUrl", getBindingUrl() + "/logout");
        send(ex, 200, "application/json", answer.toString());
    }

    /**
     * The key attestation: a chain whose certificates each sign the one before, whose first
     * certificate holds the CSR's key and, in its KeyDescription (OID 1.3.6.1.4.1.11129.2.1.17,
     * fifth element), the challenge of the params.
     */
    private static boolean attested(JSONArray chain, PKCS10CertificationRequest csr, byte[] challenge) {
        try {
            List<X509CertificateHolder> certs = new ArrayList<>();
            for (int i = 0; i < chain.length(); i++) {
                certs.add(new X509CertificateHolder(Base64.getDecoder().decode(chain.getString(i))));
            }
            for (int i = 0; i + 1 < certs.size(); i++) {
                if (!certs.get(i).isSignatureValid(new JcaContentVerifierProviderBuilder().build(certs.get(i + 1)))) {
                    return false;
                }
            }
            X509CertificateHolder leaf = certs.get(0);
            ASN1Sequence description = ASN1Sequence.getInstance(
                    leaf.getExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")).getParsedValue());
            return Arrays.equals(csr.getSubjectPublicKeyInfo().getEncoded(), leaf.getSubjectPublicKeyInfo().getEncoded())
                    && Arrays.equals(challenge, ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets());
        } catch (Exception e) {
            return false;
        }
    }

    private void assertionConsumer(HttpExchange ex) throws Exception {
        Map<String, String> form = parseForm(readBody(ex));
        Session session = sessions.get(String.valueOf(form.get("RelayState")));
        String subject = form.get("SAMLResponse") == null ? null : assertionReader.apply(form.get("SAMLResponse"));
        if (session == null || subject == null) {
            problem(ex, 403, "NotAuthenticatedException", "assertion not accepted");
            return;
        }
        session.subject = subject;
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/");
        ex.getResponseHeaders().add("Location", getBindingUrl());
        send(ex, 302, "text/plain", "");
    }

    private void revoke(HttpExchange ex) throws Exception {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject token = authorization != null && authorization.startsWith("Bearer ")
                ? verify(authorization.substring("Bearer ".length())) : null;
        if (token == null) {
            problem(ex, 401, "InvalidTokenException", "revocation token not valid");
            return;
        }
        if (refuseRevocation) {
            problem(ex, 500, "RevocationException", "revocation refused");
            return;
        }
        JSONObject body = new JSONObject(readBody(ex));
        JSONArray ids = body.getJSONArray("appIdList");
        List<String> appIds = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            appIds.add(ids.isNull(i) ? null : ids.getString(i));
        }
        revocations.add(new Revocation(appIds, body.getInt("reason")));
        send(ex, 200, "application/json", "{}");
    }

    private String samlLoginLocation(Session session) throws IOException {
        String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + session.id + "\" Version=\"2.0\""
                + " IssueInstant=\"" + java.time.Instant.now() + "\" Destination=\"" + loginUrl + "\""
                + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                + " AssertionConsumerServiceURL=\"" + getBindingUrl() + "/saml/acs\">"
                + "<saml:Issuer>" + getBindingUrl() + "</saml:Issuer></samlp:AuthnRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        return loginUrl + (loginUrl.contains("?") ? "&" : "?") + "SAMLRequest="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), "UTF-8")
                + "&RelayState=" + session.id;
    }

    // ********************************
    // JWS (ES256, compact)
    // ********************************

    private String sign(JSONObject payload) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(jwsKey.getPrivate());
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64.encodeToString(signature.sign());
    }

    /** The payload of a JWS this stand-in signed, or null. */
    private JSONObject verify(String jws) {
        try {
            String[] parts = jws.split("\\.");
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initVerify(jwsKey.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    // ********************************
    // helpers
    // ********************************

    private void problem(HttpExchange ex, int status, String title, String detail) throws IOException {
        String body;
        try {
            body = new JSONObject().put("type", "about:blank").put("title", title).put("status", status)
                    .put("detail", detail).toString();
        } catch (Exception e) {
            body = "{}";
        }
        send(ex, status, "application/problem+json", body);
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomId() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(18));
    }
}
