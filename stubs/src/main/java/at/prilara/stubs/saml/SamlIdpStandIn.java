// Stand-in for the SAML identity provider of the login service: the IdP that service providers
// (the SAML SP of the Auth tab, the binding service) send the user to with an AuthnRequest, and
// that signs in an app holding a device binding. Its SSO endpoint answers the app's cookie
// "jwtidp=SendChallenge" (SamlJwtAuthnStrategy) with {"action":"challenge","challenge":...}; the app
// comes back to the same URL with a JWT signed by its binding key in cookie jwtidp, which is checked
// here: the x5c certificate issued by a trusted binding CA and valid, the signature made with that
// certificate's key, the issuer, the subject and the challenge issued for this AuthnRequest. The
// user then goes back to the SP with the Response whose Assertion this IdP signed (XML-DSig): as a
// SAML artifact the SP resolves at the artifact resolution endpoint (HTTP-Artifact binding), or in
// a form posted to the SP (HTTP-POST binding), as the AuthnRequest asks.
package at.prilara.stubs.saml;

import static at.prilara.stubs.http.Exchanges.cookie;
import static at.prilara.stubs.http.Exchanges.enc;
import static at.prilara.stubs.http.Exchanges.newServer;
import static at.prilara.stubs.http.Exchanges.query;
import static at.prilara.stubs.http.Exchanges.send;

import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * HTTP on 127.0.0.1, port chosen at start. {@link #getSsoUrl()} takes the HTTP-Redirect binding
 * (SAMLRequest = Base64 of the deflated AuthnRequest, RelayState); {@link #ARTIFACT_PATH}?SAMLart=
 * gives the signed Response once (a plain GET standing for the SOAP ArtifactResolve). Binding certificates are trusted when issued by a CA given to
 * {@link #trustBindingCa}. A request without jwtidp cookie (a browser) goes to
 * {@link #browserLogin}, which refuses here; the MDS login extends it.
 */
public class SamlIdpStandIn implements AutoCloseable {

    public static final String SSO_PATH = "/idp/profile/SAML2/Redirect/SSO";
    public static final String ARTIFACT_PATH = "/idp/profile/SAML2/SOAP/ArtifactResolution";
    static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    /** the issuer SamlJwtAuthnStrategy writes into the app's JWT */
    private static final String APP_JWT_ISSUER = "https://app.oesterreich.gv.at";
    private static final long ASSERTION_MILLIS = 5 * 60 * 1000;

    protected final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final KeyPair key;
    private final X509Certificate certificate;
    private final List<X509Certificate> bindingCas = new CopyOnWriteArrayList<>();
    /** challenge -> ID of the AuthnRequest it was issued for, until answered */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    /** artifact -> signed Response, until resolved */
    private final Map<String, String> artifacts = new ConcurrentHashMap<>();
    private final List<String> signedIn = new CopyOnWriteArrayList<>();

    /** The SP's AuthnRequest as this IdP reads it. */
    protected static final class AuthnRequest {
        public final String id;
        public final String issuer;
        public final String acs;
        public final String binding;
        public final String relayState;

        AuthnRequest(String samlRequest, String relayState) throws Exception {
            Element root = parse(inflate(samlRequest)).getDocumentElement();
            this.id = root.getAttribute("ID");
            this.acs = root.getAttribute("AssertionConsumerServiceURL");
            this.binding = root.getAttribute("ProtocolBinding");
            this.issuer = root.getElementsByTagNameNS(ASSERTION, "Issuer").item(0).getTextContent();
            this.relayState = relayState;
        }
    }

    protected SamlIdpStandIn() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048, random);
        key = rsa.generateKeyPair();
        X500Name name = new X500Name("CN=SAML IdP Stand-in");
        Date now = new Date();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 86400000L), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        server = newServer(SSO_PATH, ex -> handle(ex, () -> sso(ex, query(ex))));
        server.createContext(ARTIFACT_PATH, ex -> handle(ex, () -> {
            String response = artifacts.remove(String.valueOf(query(ex).get("SAMLart")));
            send(ex, response == null ? 404 : 200, "text/xml; charset=utf-8", response == null ? "unknown artifact" : response);
        }));
        server.start();
    }

    /** Starts the IdP on 127.0.0.1 with a port chosen by the system. */
    public static SamlIdpStandIn start() throws Exception {
        return new SamlIdpStandIn();
    }

    /** "http://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getEntityId() {
        return getBaseUrl() + "/idp";
    }

    public String getSsoUrl() {
        return getBaseUrl() + SSO_PATH;
    }

    /** The certificate its assertions are signed with, as an SP knows it from the IdP's metadata. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Binding certificates issued by this CA (the binding service's) are accepted. */
    public void trustBindingCa(X509Certificate ca) {
        bindingCas.add(ca);
    }

    /** The subjects signed in so far, in order. */
    public List<String> getSignedIn() {
        return Collections.unmodifiableList(signedIn);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    protected void createContext(String path, Handler handler) {
        server.createContext(path, ex -> handle(ex, () -> handler.handle(ex)));
    }

    protected interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private interface Action {
        void run() throws Exception;
    }

    private static void handle(HttpExchange ex, Action action) throws IOException {
        try {
            action.run();
        } catch (GeneralSecurityException e) {
            send(ex, 403, "text/html; charset=utf-8", "<html><body><h1>Anmeldung abgelehnt</h1><p>"
                    + e.getMessage() + "</p></body></html>");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    /** SSO: the JSON challenge for an app asking for it, a sign-in for its signed answer. */
    protected void sso(HttpExchange ex, Map<String, String> query) throws Exception {
        AuthnRequest request = new AuthnRequest(query.get("SAMLRequest"), query.get("RelayState"));
        String jwtidp = cookie(ex, "jwtidp");
        if (jwtidp == null) {
            browserLogin(ex, request);
        } else if (jwtidp.equals("SendChallenge")) {
            send(ex, 200, "application/json", "{\"action\":\"challenge\",\"challenge\":\"" + newChallenge(request) + "\"}");
        } else {
            signIn(ex, request, subjectOf(jwtidp, request));
        }
    }

    /** A browser without the app's cookie: no login here. */
    protected void browserLogin(HttpExchange ex, AuthnRequest request) throws Exception {
        throw new GeneralSecurityException("Anmeldung nur mit der App");
    }

    protected String newChallenge(AuthnRequest request) {
        String challenge = newId();
        challenges.put(challenge, request.id);
        return challenge;
    }

    /**
     * The subject of the app's JWT: x5c[0] is a valid binding certificate of a trusted CA, the JWT
     * is signed with its key, names it as sub, and answers a challenge issued for this request.
     */
    protected String subjectOf(String jwt, AuthnRequest request) throws Exception {
        SignedJWT signed = SignedJWT.parse(jwt);
        if (signed.getHeader().getX509CertChain() == null) {
            throw new GeneralSecurityException("no binding certificate");
        }
        X509Certificate cert = X509CertUtils.parseWithException(signed.getHeader().getX509CertChain().get(0).decode());
        cert.checkValidity();
        boolean trusted = false;
        for (X509Certificate ca : bindingCas) {
            try {
                cert.verify(ca.getPublicKey());
                trusted = true;
            } catch (GeneralSecurityException ignored) {
                // another CA
            }
        }
        if (!trusted) {
            throw new GeneralSecurityException("binding certificate not issued by the binding service");
        }
        JWSVerifier verifier = cert.getPublicKey() instanceof ECPublicKey
                ? new ECDSAVerifier((ECPublicKey) cert.getPublicKey())
                : new RSASSAVerifier((RSAPublicKey) cert.getPublicKey());
        if (!signed.verify(verifier)) {
            throw new GeneralSecurityException("JWT not signed with the binding key");
        }
        JWTClaimsSet claims = signed.getJWTClaimsSet();
        String subject = new X509CertificateHolder(cert.getEncoded()).getSubject().toString();
        String challenge = claims.getStringClaim("challenge");
        if (!APP_JWT_ISSUER.equals(claims.getIssuer()) || !subject.equals(claims.getSubject())
                || challenge == null || !request.id.equals(challenges.remove(challenge))) {
            throw new GeneralSecurityException("JWT does not answer this login's challenge");
        }
        return subject;
    }

    /**
     * Back to the SP's ACS with the signed Response: posted by the page's form (HTTP-POST binding,
     * when the AuthnRequest asks for it), else an artifact to resolve (HTTP-Artifact binding).
     */
    protected void signIn(HttpExchange ex, AuthnRequest request, String subject) throws Exception {
        signedIn.add(subject);
        if (request.binding.equals(POST_BINDING)) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body onload=\"document.forms[0].submit()\">"
                    + "<form method=\"post\" action=\"" + escape(request.acs) + "\">"
                    + "<input type=\"hidden\" name=\"SAMLResponse\" value=\""
                    + Base64.getEncoder().encodeToString(response(request, subject).getBytes(StandardCharsets.UTF_8)) + "\"/>"
                    + (request.relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(request.relayState) + "\"/>")
                    + "<noscript><button type=\"submit\">Weiter</button></noscript></form></body></html>");
            return;
        }
        byte[] artifact = new byte[44];
        artifact[1] = 4; // type code 0x0004, endpoint index 0
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(getEntityId().getBytes(StandardCharsets.UTF_8)), 0, artifact, 4, 20);
        byte[] handle = new byte[20];
        random.nextBytes(handle);
        System.arraycopy(handle, 0, artifact, 24, 20);
        String art = Base64.getEncoder().encodeToString(artifact);
        artifacts.put(art, response(request, subject));
        String location = request.acs + (request.acs.contains("?") ? "&" : "?") + "SAMLart=" + enc(art)
                + (request.relayState == null ? "" : "&RelayState=" + enc(request.relayState));
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private String response(AuthnRequest request, String subject) throws Exception {
        long now = System.currentTimeMillis();
        String assertionId = newId();
        Document doc = parse("<samlp:Response xmlns:samlp=\"" + PROTOCOL + "\" xmlns:saml=\"" + ASSERTION + "\""
                + " ID=\"" + newId() + "\" Version=\"2.0\" IssueInstant=\"" + instant(now) + "\""
                + " Destination=\"" + escape(request.acs) + "\" InResponseTo=\"" + escape(request.id) + "\">"
                + "<saml:Issuer>" + escape(getEntityId()) + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + instant(now) + "\">"
                + "<saml:Issuer>" + escape(getEntityId()) + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + escape(subject) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData InResponseTo=\"" + escape(request.id) + "\" Recipient=\"" + escape(request.acs)
                + "\" NotOnOrAfter=\"" + instant(now + ASSERTION_MILLIS) + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + instant(now - 60000) + "\" NotOnOrAfter=\"" + instant(now + ASSERTION_MILLIS) + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + escape(request.issuer) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + instant(now) + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "http://eidas.europa.eu/LoA/high</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "</saml:Assertion></samlp:Response>");
        Element assertion = (Element) doc.getElementsByTagNameNS(ASSERTION, "Assertion").item(0);
        assertion.setIdAttribute("ID", true);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        Reference ref = f.newReference("#" + assertionId, f.newDigestMethod(DigestMethod.SHA256, null),
                List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = f.newSignedInfo(
                f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
        KeyInfoFactory kif = f.getKeyInfoFactory();
        // the signature goes right after the Assertion's Issuer, as the SAML schema orders it
        f.newXMLSignature(signedInfo, kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificate)))))
                .sign(new DOMSignContext(key.getPrivate(), assertion, assertion.getFirstChild().getNextSibling()));
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    // ********************************
    // helpers, shared with the SP side
    // ********************************

    protected String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return "_" + new BigInteger(1, b).toString(16);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** HTTP-Redirect binding: Base64 of the raw-deflated message. */
    static String deflate(String xml) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
            d.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static String inflate(String b64) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InflaterOutputStream i = new InflaterOutputStream(out, new Inflater(true))) {
            i.write(Base64.getDecoder().decode(b64));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String instant(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long millis(String instant) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(instant).getTime();
    }

    protected static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
