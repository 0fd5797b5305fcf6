// Stand-in for the signing service (mobile signature server) of the signing library.
package at.prilara.stubs.signing;

import static at.prilara.stubs.http.Exchanges.parseForm;
import static at.prilara.stubs.http.Exchanges.readBody;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the signing service (mobile signature server) that the signing library
 * at.lanrotia.mobsig.library talks to through LanroTiaClient / ComUtil / SL2Communicator.
 *
 * <p>HTTPS on 127.0.0.1, port chosen at start, with a self-signed certificate minted at start
 * ({@link #getTlsCertificate()}); every reply is signed with its own EC P-256 key
 * ({@link #getPublicSigningKey()}, SubjectPublicKeyInfo DER). Point the library at it with
 * SignatureServerConfig.setOverride(server, getBaseUrl(), getPublicSigningKey()) and
 * SSLFactory.addTrustedCertificate(getTlsCertificate()).</p>
 *
 * <p>The XML channel as the library speaks it: form-encoded POSTs (AppToken, Command, CommandType,
 * nonce); outer &lt;Command&gt; with EncData / IV (AES-GCM under the app token's current key),
 * optional Signature (SHA256withECDSA of the decoded EncData by the app's message signing key,
 * known from its VerifyKeyCSR); replies &lt;b64Response&gt; / &lt;b64Signature&gt; (r||s over the
 * decoded inner bytes), inner root code="0" (or an error code, 107 with errmsg), the echoed nonce,
 * and EncData / IV holding a fresh NewAES which replaces the app token's key.</p>
 *
 * <p>Registration: step 0 (session, app token, DH group 14, PubKeyA), step 1 (PubKeyB +
 * EncInitDataA, K = SHA-256(Z), EncInitDataB holding the session key), step 2 (activation code),
 * 9 (QR code issued on the browser page), 14 / 15 (eID registration / preregistration); the
 * activation code is entered on the browser page BASE/activation (a POST with "user" there mints a
 * QR code for step 9). Certificates for the SecondFactorCSR are issued by a local CA.</p>
 *
 * <p>Later commands per app token: activation code (7) and status (16), TAN list (3) with the
 * signature requests a relying party placed ({@link #requestSignature} or POST BASE/sign with
 * token and text), documents at BASE/doc?tan=, signatures (10, checked with the second-factor
 * certificate over ReferenceValue + NonceToSign) and QR confirmations (4, code from BASE/qr?ref=),
 * signer data (8), signing method / push id / push on/off (5), unlink (11), app list (12),
 * contract acceptance, message keys, eID status / TAN (50-53; an eID registration the holder chose,
 * {@link #registerWithEid}: EidStatus 2 until its TAN is signed, 14 until the contract is accepted, then 5;
 * a preregistered eID (step 15) EidStatus 1, its TAN (52) once the holder registers, then activated with the contract),
 * the generic eID confirmations and
 * password reset (13: both legs signed through the TAN list, OTP letter at BASE/post?session=),
 * polling (BASE/app/polling?pollid=).
 * SL2 (20 verify command, 21 phone number and signature password, 22 next command: 13 eID upgrade
 * for a basic eID, 23 data to sign, 24 redirect; 23 second factor): the command is signed with the holder's key held here
 * (JWS ES256, certificate from the CA) and the answer container goes back in RedirectUrl
 * (slIPCReturnUrl?slcommand=). Not spoken: the JSON channel (BASE/app/json).</p>
 */
public final class SigningServiceStandIn implements AutoCloseable {

    /** RFC 3526 group 14 (2048 bit MODP), generator 2. */
    static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);

    static final int OK = 0;
    static final int UNKNOWN_TOKEN = 101;
    static final int BAD_REQUEST = 102;
    static final int NOT_ACTIVATED = 103;
    static final int ALREADY_ACTIVATED = 106;
    static final int USER_MESSAGE = 107;

    private static final int ACTIVATION_SECONDS = 600;

    /** password reset states as the app reads them (0 none, 10 code sent, 100 finished) */
    static final int PWD_NONE = 0;
    static final int PWD_STARTED = 5;
    static final int PWD_OTP_SENT = 10;
    static final int PWD_OTP_OK = 20;
    static final int PWD_FINISHED = 100;

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final KeyPair replyKey;
    private final X509Certificate tlsCert;
    private final KeyPair caKey;
    private final X509Certificate caCert;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> qrCodes = new ConcurrentHashMap<>();
    /** polling id -> app token whose pending step it watches */
    private final Map<String, String> polls = new ConcurrentHashMap<>();

    /** A registration in progress (steps 0 to 2). */
    static final class Session {
        final String appToken;
        final BigInteger a;
        String sessionKey;
        String friendlyName;
        Document appInfo;

        Session(String appToken, BigInteger a) {
            this.appToken = appToken;
            this.a = a;
        }
    }

    /** What the server keeps per app token. */
    static final class Account {
        final String appToken;
        String friendlyName;
        Document appInfo;
        long lastUsed;
        String aesKey;
        String activationCode;
        long activationValidUntil;
        boolean activated;
        boolean contractAccepted;
        Integer eidState;
        /** the holder chose to register with the eID: the app confirms it (eidTan) and accepts the contract */
        boolean eidRegistration;
        SignRequest eidTan;
        String user;
        String pushId;
        boolean pushActive = true;
        int useAuthCode;
        PublicKey messageVerifyKey;
        X509Certificate secondFactorCert;
        String usageSession;
        String techId;
        String password;
        String pwdSession;
        int pwdState = PWD_NONE;
        String pwdOtp;
        final List<SignRequest> requests = new CopyOnWriteArrayList<>();

        Account(String appToken) {
            this.appToken = appToken;
        }
    }

    /** A signature the user is asked for (SL1): shown with its document, signed with the second-factor key. */
    static final class SignRequest {
        final String tan;
        final String reference;
        final String nonce;
        final String document;
        final long validTo;
        final String authCode;
        String signature;

        SignRequest(String tan, String reference, String nonce, String document, long validTo) {
            this.tan = tan;
            this.reference = reference;
            this.nonce = nonce;
            this.document = document;
            this.validTo = validTo;
            this.authCode = Long.toString(Math.abs(new SecureRandom().nextLong()), 36);
        }
    }

    private SigningServiceStandIn() throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"), random);
        replyKey = ec.generateKeyPair();
        caKey = ec.generateKeyPair();
        caCert = issue(new X500Name("CN=Signing Service Stand-in CA"), caKey.getPublic(), true, null);
        KeyPair tlsKey = ec.generateKeyPair();
        tlsCert = selfSigned(tlsKey);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        char[] pw = "standin".toCharArray();
        ks.setKeyEntry("tls", tlsKey.getPrivate(), pw, new X509Certificate[]{tlsCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, random);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the stand-in on 127.0.0.1 with a port chosen by the system. */
    public static SigningServiceStandIn start() throws Exception {
        SigningServiceStandIn s = new SigningServiceStandIn();
        s.server.start();
        return s;
    }

    /** "https://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** X.509 SubjectPublicKeyInfo DER of the reply-signing key. */
    public byte[] getPublicSigningKey() {
        return replyKey.getPublic().getEncoded();
    }

    public X509Certificate getTlsCertificate() {
        return tlsCert;
    }

    public X509Certificate getCaCertificate() {
        return caCert;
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
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if ("GET".equals(ex.getRequestMethod())) {
                if ("/activation".equals(path)) {
                    send(ex, 200, "text/html; charset=utf-8", activationPage(null));
                } else if ("/doc".equals(path)) {
                    SignRequest r = findRequest(query.get("tan"));
                    if (r == null) {
                        send(ex, 404, "text/plain", "not found");
                    } else {
                        send(ex, 200, "text/html; charset=utf-8", "<html><body><pre>" + escape(r.document) + "</pre></body></html>");
                    }
                } else if ("/qr".equals(path)) {
                    String code = null;
                    for (Account a : accounts.values()) {
                        for (SignRequest r : a.requests) {
                            if (r.reference.equals(query.get("ref")) && r.signature == null) {
                                code = r.tan + ":" + r.authCode;
                            }
                        }
                    }
                    send(ex, code == null ? 404 : 200, "text/plain", code == null ? "not found" : code);
                } else if ("/app/polling".equals(path)) {
                    send(ex, 200, "text/xml; charset=utf-8", poll(query.get("pollid")));
                } else if ("/post".equals(path)) {
                    Account acc = null;
                    for (Account a : accounts.values()) {
                        if (a.pwdSession != null && a.pwdSession.equals(query.get("session"))) {
                            acc = a;
                        }
                    }
                    send(ex, acc == null ? 404 : 200, "text/plain; charset=utf-8",
                            acc == null ? "not found" : "Ihr Code: " + acc.pwdOtp);
                } else if (path.startsWith("/contract/")) {
                    send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + escape(path.substring(10)) + "</h1></body></html>");
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
                return;
            }
            Map<String, String> form = parseForm(readBody(ex));
            String reply;
            switch (path) {
                case "/activation":
                    send(ex, 200, "text/html; charset=utf-8", activationPage(form));
                    return;
                case "/sign":
                    String ref = requestSignature(form.get("token"), form.getOrDefault("text", ""));
                    send(ex, ref == null ? 404 : 200, "text/plain", ref == null ? "unknown app token" : ref);
                    return;
                case "/app/activation":
                    reply = activationStep(parseInt(query.get("step")), query.get("sid"), form);
                    break;
                case "/app/activationcode":
                case "/app/activationstatus":
                case "/app/usage":
                    reply = usage(path, query.get("sid"), form);
                    break;
                default:
                    send(ex, 404, "text/plain", "not found");
                    return;
            }
            send(ex, 200, "text/xml; charset=utf-8", reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ********************************
    // registration
    // ********************************

    private String activationStep(int step, String sid, Map<String, String> form) throws Exception {
        String nonce = form.get("nonce");
        if (step == 0) {
            Document cmd = xml(form.get("command"));
            String appToken = hex(16);
            BigInteger a = new BigInteger(256, random).setBit(255);
            Session s = new Session(appToken, a);
            s.friendlyName = text(cmd, "FriendlyName");
            String newSid = hex(16);
            sessions.put(newSid, s);
            return signed(nonce, OK, body()
                    .tag("sessionid", newSid).tag("apptoken", appToken)
                    .tag("G", b64(unsigned(G))).tag("P", b64(unsigned(P)))
                    .tag("PubKeyA", b64(unsigned(G.modPow(a, P)))));
        }
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || !s.appToken.equals(form.get("AppToken"))) {
            return error(nonce, UNKNOWN_TOKEN, "Unbekannte Sitzung");
        }
        Document cmd = xml(form.get("Command"));
        if (step == 1) {
            BigInteger b = new BigInteger(1, b64d(text(cmd, "PubKeyB")));
            if (b.compareTo(BigInteger.ONE) <= 0 || b.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
                return error(nonce, BAD_REQUEST, null);
            }
            byte[] k = MessageDigest.getInstance("SHA-256").digest(fixed(b.modPow(s.a, P), (P.bitLength() + 7) / 8));
            byte[] init = gcm(false, k, b64d(text(cmd, "IV")), b64d(text(cmd, "EncInitDataA")));
            if (init == null) {
                return error(nonce, BAD_REQUEST, null);
            }
            s.appInfo = xml(new String(init, StandardCharsets.UTF_8));
            s.sessionKey = b64(randomBytes(32));
            byte[] iv = randomBytes(12);
            String inner = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><InitDataB><Key>"
                    + s.sessionKey + "</Key></InitDataB>";
            return signed(nonce, OK, body().tag("IV", b64(iv))
                    .tag("EncInitDataB", b64(gcm(true, k, iv, inner.getBytes(StandardCharsets.UTF_8)))));
        }
        if (s.sessionKey == null) {
            return error(nonce, BAD_REQUEST, null);
        }
        Document data = decryptCommand(cmd, s.sessionKey);
        if (data == null || commandType(data) != step) {
            return error(nonce, BAD_REQUEST, null);
        }
        Account acc = new Account(s.appToken);
        acc.friendlyName = s.friendlyName;
        acc.appInfo = s.appInfo;
        acc.pushId = text(data, "PushId");
        acc.useAuthCode = parseInt(text(data, "UseAuthCode"));
        takeKeys(acc, data);
        if (!signatureValid(acc, cmd)) {
            return error(nonce, BAD_REQUEST, null);
        }
        Body reply = body();
        switch (step) {
            case 2:
                newActivationCode(acc, reply);
                break;
            case 9: {
                String user = qrCodes.remove(text(data, "QrCode"));
                if (user == null) {
                    return error(nonce, USER_MESSAGE, "Der QR-Code ist ungültig oder abgelaufen.");
                }
                acc.user = user;
                acc.activated = true;
                break;
            }
            case 14:
            case 15:
                if (text(data, "QrCode").isEmpty()) {
                    return error(nonce, USER_MESSAGE, "Keine eID-Daten übermittelt.");
                }
                acc.user = text(data, "QrCode");
                acc.eidState = step == 14 ? 2 : 1;
                acc.activated = step == 14;
                break;
            default:
                return error(nonce, BAD_REQUEST, null);
        }
        sessions.remove(sid);
        accounts.put(acc.appToken, acc);
        acc.aesKey = s.sessionKey;
        return encrypted(nonce, acc, reply);
    }

    private void newActivationCode(Account acc, Body reply) {
        acc.activationCode = String.valueOf(10000000 + random.nextInt(90000000));
        acc.activationValidUntil = System.currentTimeMillis() + ACTIVATION_SECONDS * 1000L;
        reply.tag("ActivationCode", acc.activationCode).tag("ValidToSec", String.valueOf(ACTIVATION_SECONDS));
    }

    /** VerifyKeyCSR gives the key the app signs its commands with; SecondFactorCSR gets a certificate from the CA. */
    private void takeKeys(Account acc, Document data) throws Exception {
        PKCS10CertificationRequest verify = csr(text(data, "VerifyKeyCSR"));
        if (verify != null) {
            acc.messageVerifyKey = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter()
                    .getPublicKey(verify.getSubjectPublicKeyInfo());
        }
        PKCS10CertificationRequest second = csr(text(data, "SecondFactorCSR"));
        if (second != null) {
            PublicKey pub = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter()
                    .getPublicKey(second.getSubjectPublicKeyInfo());
            acc.secondFactorCert = issue(second.getSubject(), pub, false, caKey);
        }
    }

    private static PKCS10CertificationRequest csr(String pemOrB64) throws Exception {
        if (pemOrB64 == null || pemOrB64.trim().isEmpty()) {
            return null;
        }
        PKCS10CertificationRequest req;
        if (pemOrB64.contains("-----BEGIN")) {
            try (PEMParser p = new PEMParser(new StringReader(pemOrB64))) {
                req = (PKCS10CertificationRequest) p.readObject();
            }
        } else {
            req = new PKCS10CertificationRequest(b64d(pemOrB64.replaceAll("\\s", "")));
        }
        if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("CSR signature invalid");
        }
        return req;
    }

    /** The browser page: entering the activation code activates the app token it was issued to; "user" mints a QR code for step 9. */
    private String activationPage(Map<String, String> form) {
        String msg = "";
        if (form != null && form.containsKey("code")) {
            msg = "Aktivierungscode ungültig.";
            for (Account acc : accounts.values()) {
                if (form.get("code").equals(acc.activationCode) && System.currentTimeMillis() < acc.activationValidUntil) {
                    acc.activated = true;
                    acc.activationCode = null;
                    acc.user = form.getOrDefault("user", acc.friendlyName);
                    msg = "Aktiviert: " + escape(acc.friendlyName);
                }
            }
        } else if (form != null && form.containsKey("user")) {
            String qr = hex(20);
            qrCodes.put(qr, form.get("user"));
            msg = "QR-Code: <span id=\"qr\">" + qr + "</span>";
        }
        return "<html><body><h1>Aktivierung</h1><p>" + msg + "</p><form method=\"post\">"
                + "<input name=\"code\"/><input type=\"submit\"/></form></body></html>";
    }

    /**
     * A relying party asks the holder of an activated app token for a signature over a document
     * (what the web signing page does). Returns the reference value shown to the user, or null
     * for an unknown or not activated app token.
     */
    public String requestSignature(String appToken, String document) {
        Account acc = appToken == null ? null : accounts.get(appToken);
        if (acc == null || !acc.activated) {
            return null;
        }
        String reference = hex(3).toUpperCase();
        acc.requests.add(new SignRequest(hex(8), reference, hex(16), document,
                System.currentTimeMillis() + ACTIVATION_SECONDS * 1000L));
        return reference;
    }

    /** Whether the server holds this app token as an activated device. */
    public boolean isActivated(String appToken) {
        Account acc = appToken == null ? null : accounts.get(appToken);
        return acc != null && acc.activated;
    }

    /** The signature received for a reference value, Base64, null while none arrived. */
    public String getReceivedSignature(String reference) {
        for (Account acc : accounts.values()) {
            for (SignRequest r : acc.requests) {
                if (r.reference.equals(reference)) {
                    return r.signature;
                }
            }
        }
        return null;
    }

    private SignRequest findRequest(String tan) {
        for (Account acc : accounts.values()) {
            for (SignRequest r : acc.requests) {
                if (r.tan.equals(tan) && r.signature == null && System.currentTimeMillis() < r.validTo) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Polling (unsigned): the step a polling id stands for is finished once its app token reached it. */
    private String poll(String pollId) {
        String token = pollId == null ? null : polls.get(pollId);
        Account acc = token == null ? null : accounts.get(token);
        if (acc == null) {
            return "<Result error=\"true\" finished=\"false\" wait=\"false\"/>";
        }
        boolean finished = acc.activated && acc.pwdState != PWD_OTP_OK;
        return "<Result error=\"false\" finished=\"" + finished + "\" wait=\"" + !finished + "\"/>";
    }

    private String newPoll(Account acc) {
        String id = hex(12);
        polls.put(id, acc.appToken);
        return id;
    }

    private static String time(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    // ********************************
    // commands of a registered app token
    // ********************************

    private String usage(String path, String sid, Map<String, String> form) throws Exception {
        String nonce = form.get("nonce");
        Account acc = form.get("AppToken") == null ? null : accounts.get(form.get("AppToken"));
        if (acc == null) {
            return error(nonce, UNKNOWN_TOKEN, null);
        }
        Document cmd = xml(form.get("Command"));
        // a command under any key but the current one (e.g. an outdated NewAES) is refused
        Document data = decryptCommand(cmd, acc.aesKey);
        if (data == null) {
            return error(nonce, BAD_REQUEST, null);
        }
        takeKeys(acc, data);
        if (!signatureValid(acc, cmd)) {
            return error(nonce, BAD_REQUEST, null);
        }
        acc.lastUsed = System.currentTimeMillis();
        String commandType = form.getOrDefault("CommandType", "");
        int type = commandType(data);
        Body reply = body();
        if ("/app/activationcode".equals(path)) {
            if (acc.activated) {
                return error(nonce, ALREADY_ACTIVATED, null);
            }
            newActivationCode(acc, reply);
        } else if ("/app/activationstatus".equals(path)) {
            boolean codeOpen = acc.activationCode != null && System.currentTimeMillis() < acc.activationValidUntil;
            reply.tag("Content", "<RegStatus isInActivation=\"" + (acc.activated ? 0 : 1)
                    + "\" isFinishedApp=\"" + (acc.activated ? 1 : 0) + "\" isEidReg=\"" + (acc.eidState != null || acc.eidRegistration ? 1 : 0)
                    + "\" hasActivationCode=\"" + (codeOpen ? 1 : 0) + "\"/>");
        } else if ("setMessageKeys".equals(commandType)) {
            reply.tag("Result", "OK");
        } else if ("acceptContract".equals(commandType)) {
            acc.contractAccepted = true;
            if (acc.eidRegistration && acc.eidTan != null && acc.eidTan.signature != null) {
                acc.eidState = 2;
                acc.activated = true;
            }
        } else if (!acc.activated && (acc.eidState == null || (type != 10 && (type < 50 || type > 53)))) {
            // a preregistered eID (step 15) asks its eID status, gets and signs its TAN before it is activated
            return error(nonce, NOT_ACTIVATED, null);
        } else if (type == 3) {
            acc.usageSession = hex(16);
            reply.tag("SessionId", acc.usageSession).tag("UseAuthCode", String.valueOf(acc.useAuthCode));
            if (acc.messageVerifyKey == null) {
                reply.tag("NeedKey", "1");
            }
            for (SignRequest r : acc.requests) {
                if (r.signature == null && System.currentTimeMillis() < r.validTo) {
                    reply.raw("<InnerTanObject>").tag("TAN", r.tan).tag("IdentificationUrl", getBaseUrl() + "/activation")
                            .tag("SMSText", "Signatur " + r.reference).tag("ValidTo", time(r.validTo))
                            .tag("WebDataUrl", getBaseUrl() + "/doc?tan=" + r.tan).tag("ReferenceValue", r.reference)
                            .tag("NumDocs", "1").tag("NonceToSign", r.nonce)
                            .tag("AuthCode", String.valueOf(acc.useAuthCode)).raw("</InnerTanObject>");
                }
            }
        } else if (type == 50 || type == 53) {
            if (type == 53 && !text(data, "QrCode").isEmpty() && acc.eidState == null) {
                acc.eidState = 1;
            }
            if (acc.techId == null) {
                acc.techId = hex(8);
            }
            reply.tag("EidStatus", String.valueOf(eidStatus(acc)))
                    .tag("TechId", acc.techId).tag("pollingId", newPoll(acc));
            if (eidStatus(acc) == EID_CONTRACT_REQUIRED) {
                String base = getBaseUrl() + "/contract/";
                reply.tag("Content", "<EidStatusData><TechId>" + acc.techId + "</TechId><AgbUrl>" + base + "agb</AgbUrl><PrivacyPolicyUrl>"
                        + base + "privacy</PrivacyPolicyUrl><EIDASInfoUrl>" + base + "eidas</EIDASInfoUrl><SigContractUrl>"
                        + base + "contract</SigContractUrl></EidStatusData>");
            }
        } else if (type == 51 || type == 52) {
            if (type == 51 && !text(data, "TechID").equals(acc.techId)) {
                return error(nonce, USER_MESSAGE, "Unbekannte eID-Kennung.");
            }
            acc.usageSession = hex(16);
            reply.tag("SessionId", acc.usageSession).tag("UseAuthCode", String.valueOf(acc.useAuthCode));
            if (type == 51 && eidStatus(acc) == EID_REGISTRATION || type == 52 && eidStatus(acc) == EID_PREREGISTRATION && acc.eidRegistration) {
                if (acc.eidTan == null || System.currentTimeMillis() >= acc.eidTan.validTo) {
                    acc.eidTan = new SignRequest(hex(8), hex(3).toUpperCase(), hex(16), "eID-Registrierung " + acc.user,
                            System.currentTimeMillis() + ACTIVATION_SECONDS * 1000L);
                    acc.requests.add(acc.eidTan);
                }
                SignRequest r = acc.eidTan;
                reply.raw("<InnerTanObject>").tag("TAN", r.tan).tag("IdentificationUrl", getBaseUrl() + "/activation")
                        .tag("SMSText", r.document).tag("ValidTo", time(r.validTo)).tag("WebDataUrl", getBaseUrl() + "/doc?tan=" + r.tan)
                        .tag("ReferenceValue", r.reference).tag("NumDocs", "1").tag("NonceToSign", r.nonce).tag("AuthCode", String.valueOf(acc.useAuthCode))
                        .raw("</InnerTanObject>");
            }
        } else if (type >= 20 && type <= 23) {
            String fail = sl2(acc, type, data, sid != null ? sid : form.get("sid"), reply);
            if (fail != null) {
                return error(nonce, USER_MESSAGE, fail);
            }
        } else if (type == 13) {
            String fail = generic(acc, data, sid != null ? sid : form.get("sid"), reply);
            if (fail != null) {
                return error(nonce, USER_MESSAGE, fail);
            }
        } else if (type == 4) {
            SignRequest r = findRequest(text(data, "Tan"));
            if (r == null || !acc.requests.contains(r) || !r.authCode.equals(text(data, "AuthCode"))) {
                return error(nonce, USER_MESSAGE, "Der QR-Code passt zu keinem offenen Auftrag.");
            }
            r.signature = b64(("QR:" + r.authCode).getBytes(StandardCharsets.UTF_8));
        } else if (type == 10) {
            SignRequest r = findRequest(text(data, "Tan"));
            if (r == null || !acc.requests.contains(r) || sid == null || !sid.equals(acc.usageSession)) {
                return error(nonce, USER_MESSAGE, "Der Signaturauftrag ist nicht mehr gültig.");
            }
            byte[] sig = b64d(text(data, "AuthenticationSignature"));
            if (acc.secondFactorCert == null || !verify(acc.secondFactorCert.getPublicKey(),
                    (r.reference + r.nonce).getBytes(StandardCharsets.UTF_8), sig)) {
                return error(nonce, USER_MESSAGE, "Die Signatur ist ungültig.");
            }
            r.signature = b64(sig);
        } else if (type == 8) {
            X509Certificate cert = acc.secondFactorCert;
            reply.tag("firstfactorId", acc.appToken.substring(0, 8)).tag("cin", acc.appToken.substring(8, 16))
                    .tag("csn", cert == null ? "" : cert.getSerialNumber().toString(16))
                    .tag("givenname", acc.user == null ? "" : acc.user).tag("surname", acc.friendlyName)
                    .tag("status", "1").tag("statustxt", "aktiv")
                    .tag("validfrom", time(cert == null ? System.currentTimeMillis() : cert.getNotBefore().getTime()))
                    .tag("validto", time(cert == null ? System.currentTimeMillis() : cert.getNotAfter().getTime()))
                    .tag("certificate", cert == null ? "" : b64(cert.getEncoded()))
                    .tag("serialnr", cert == null ? "" : cert.getSerialNumber().toString())
                    .tag("ContractType", acc.eidState == null ? "0" : String.valueOf(acc.eidState))
                    .tag("HasSmsNumber", "false").tag("CanUpgradeToIDAustriaFull", String.valueOf(acc.eidState != null && acc.eidState == 1))
                    .tag("RenewalAllowed", "true");
        } else if (type == 5) {
            if (!text(data, "PushId").isEmpty()) {
                acc.pushId = text(data, "PushId");
            }
            if (!text(data, "UseAuthCode").isEmpty()) {
                acc.useAuthCode = parseInt(text(data, "UseAuthCode"));
            }
            if (!text(data, "PushIdActive").isEmpty()) {
                acc.pushActive = "1".equals(text(data, "PushIdActive"));
            }
            reply.tag("UseAuthCode", String.valueOf(acc.useAuthCode));
        } else if (type == 11) {
            Account gone = accounts.remove(text(data, "AppTokenToRemove"));
            if (gone == null) {
                return error(nonce, UNKNOWN_TOKEN, null);
            }
        } else if (type == 12) {
            acc.usageSession = hex(16);
            reply.tag("SessionId", acc.usageSession);
            for (Account a : accounts.values()) {
                if (a == acc || (a.user != null && a.user.equals(acc.user))) {
                    reply.raw("<app>").tag("AppToken", a.appToken).tag("AuthCode", String.valueOf(a.useAuthCode))
                            .tag("ClientVersion", a.appInfo == null ? "" : text(a.appInfo, "AppVersion"))
                            .tag("PushId", a.pushId).tag("SmartphoneOS", a.appInfo == null ? "" : text(a.appInfo, "OS"))
                            .tag("SmartphoneOSVersion", a.appInfo == null ? "" : text(a.appInfo, "OSVersion"))
                            .tag("TanAppType", "1").tag("DeviceFriendlyName", a.friendlyName)
                            .tag("Activated", String.valueOf(a.activated)).tag("LastUsed", time(a.lastUsed)).raw("</app>");
                }
            }
        } else {
            return error(nonce, BAD_REQUEST, null);
        }
        return encrypted(nonce, acc, reply);
    }

    /**
     * Type 13 generic commands: the eID confirmations (7 answer, 12 full migration, 14 upgrade) and
     * the password reset (15 status, 17 start, 19 after its signature, 21 letter / electronic
     * delivery, 23 OTP, 25 new password after its signature, 27 finished). Returns an error text or null.
     */
    private String generic(Account acc, Document data, String sid, Body reply) {
        int generic = parseInt(text(data, "GenericCommandType"));
        boolean inSession = sid != null && sid.equals(acc.pwdSession);
        switch (generic) {
            case 7:
                if ("1".equals(text(data, "Answer"))) {
                    acc.eidState = 2;
                }
                reply.tag("pollingId", newPoll(acc));
                return null;
            case 12:
            case 14:
                acc.eidState = 2;
                reply.tag("pollingId", newPoll(acc));
                return null;
            case 15:
                if (acc.pwdSession == null) {
                    acc.pwdSession = hex(16);
                }
                reply.tag("status", String.valueOf(acc.pwdState)).tag("lockedUntil", "").tag("session", acc.pwdSession)
                        .tag("electronicDelivery", "1").tag("resetCodeDT", time(System.currentTimeMillis()))
                        .tag("firstFactorId", acc.appToken.substring(0, 8));
                return null;
            case 17:
                if (!inSession) {
                    return "Die Sitzung ist abgelaufen.";
                }
                acc.pwdState = PWD_STARTED;
                pwdRequests.put(acc.appToken, requestSignature(acc.appToken, "Rücksetzung des Signaturpassworts beantragen"));
                return null;
            case 19:
            case 21:
                if (!inSession || acc.pwdState < PWD_STARTED || !pwdSigned(acc)) {
                    return "Die Sitzung ist abgelaufen.";
                }
                if (generic == 21) {
                    acc.pwdOtp = String.valueOf(100000 + random.nextInt(900000));
                    acc.pwdState = PWD_OTP_SENT;
                    reply.tag("trackingLink", getBaseUrl() + "/post?session=" + acc.pwdSession);
                }
                return null;
            case 23:
            case 25:
                if (!inSession || acc.pwdOtp == null || !acc.pwdOtp.equals(text(data, "otp"))) {
                    return "Der Code ist falsch.";
                }
                if (generic == 23) {
                    acc.pwdState = PWD_OTP_OK;
                    pwdRequests.put(acc.appToken, requestSignature(acc.appToken, "Neues Signaturpasswort festlegen"));
                    return null;
                }
                if (!pwdSigned(acc)) {
                    return "Die Sitzung ist abgelaufen.";
                }
                acc.password = text(data, "pwd");
                acc.pwdState = PWD_FINISHED;
                acc.pwdOtp = null;
                reply.tag("pollingId", newPoll(acc));
                return null;
            case 27:
                if (!inSession) {
                    return "Die Sitzung ist abgelaufen.";
                }
                reply.tag("status", String.valueOf(acc.pwdState)).tag("stateIssue", acc.pwdState == PWD_FINISHED ? "1" : "0");
                if (acc.pwdState == PWD_FINISHED) {
                    acc.pwdSession = null;
                    acc.pwdState = PWD_NONE;
                }
                return null;
            default:
                return "Unbekanntes Kommando.";
        }
    }

    // ********************************
    // SL2 (commands 20 to 23)
    // ********************************

    /** Wrong passwords in a row after which the signature password is locked. */
    static final int SL2_MAX_TRIES = 3;
    private static final long SL2_SESSION_MILLIS = 5 * 60 * 1000L;

    /** SL2 sessions by session id. */
    private final Map<String, Sl2Session> sl2Sessions = new ConcurrentHashMap<>();
    /** The signature password per app token (the holder's account password). */
    private final Map<String, String> sl2Passwords = new ConcurrentHashMap<>();
    /** Wrong passwords in a row per app token. */
    private final Map<String, Integer> sl2Failures = new ConcurrentHashMap<>();
    /** The holder's signature key per app token (server side, unlocked by password and second factor). */
    private final Map<String, KeyPair> sl2Keys = new ConcurrentHashMap<>();
    private final Map<String, X509Certificate> sl2Certs = new ConcurrentHashMap<>();

    /** An SL2 command the app handed in (20), unlocked by password (21) and second factor (23). */
    static final class Sl2Session {
        final String appToken;
        final long validTo = System.currentTimeMillis() + SL2_SESSION_MILLIS;
        String returnUrl;
        String reqId;
        String transactionId;
        String name;
        org.json.JSONObject params;
        String reference;
        String redirectUrl;
        boolean upgradeOffered;

        Sl2Session(String appToken) {
            this.appToken = appToken;
        }
    }

    /** The holder sets the signature password of the account of an app token (web registration). */
    public void setSignaturePassword(String appToken, String password) {
        sl2Passwords.put(appToken, password);
        sl2Failures.remove(appToken);
    }

    /** The signature request of the password reset step in progress, per app token. */
    private final Map<String, String> pwdRequests = new ConcurrentHashMap<>();

    /** Whether the holder signed the password reset step in progress with the second factor. */
    private boolean pwdSigned(Account acc) {
        String reference = pwdRequests.get(acc.appToken);
        return reference != null && getReceivedSignature(reference) != null;
    }

    /** Whether the password is the current signature password of the app token's account. */
    public boolean isSignaturePassword(String appToken, String password) {
        Account acc = accounts.get(appToken);
        return acc != null && password.equals(sl2Password(acc));
    }

    /** The push id the server holds for an app token while push is on; null when off or unknown. */
    public String getActivePushId(String appToken) {
        Account acc = accounts.get(appToken);
        return acc == null || !acc.pushActive ? null : acc.pushId;
    }

    /** Whether the server still knows the app token (not unlinked). */
    public boolean isKnown(String appToken) {
        return accounts.containsKey(appToken);
    }

    /** The holder links a basic eID (ID Austria basic) to the account of an app token on the service's web page. */
    public void linkBasicEid(String appToken) {
        accounts.get(appToken).eidState = 1;
    }

    /** eID registration states the app acts on (EidStatus of commands 50 / 53). */
    static final int EID_PREREGISTRATION = 1;
    static final int EID_REGISTRATION = 2;
    static final int EID_FINISHED = 5;
    static final int EID_CONTRACT_REQUIRED = 14;

    /**
     * The holder registers with the eID (web page; for a preregistered eID, at the authority): the
     * app confirms it with the second factor and accepts the contract.
     */
    public void registerWithEid(String appToken) {
        Account acc = accounts.get(appToken);
        acc.eidRegistration = true;
        acc.contractAccepted = false;
    }

    /** Whether the app of the app token accepted the signature contract. */
    public boolean isContractAccepted(String appToken) {
        Account acc = accounts.get(appToken);
        return acc != null && acc.contractAccepted;
    }

    /** EidStatus: the eID registration's next step, else the account's eID state (0 none, 1 basic, 2 full). */
    private static int eidStatus(Account acc) {
        if (!acc.eidRegistration) {
            return acc.eidState == null ? 0 : acc.eidState;
        }
        if (acc.eidTan == null || acc.eidTan.signature == null) {
            return acc.activated ? EID_REGISTRATION : EID_PREREGISTRATION;
        }
        return acc.contractAccepted ? EID_FINISHED : EID_CONTRACT_REQUIRED;
    }

    /** The eID state of the account (0 none, 1 basic, 2 full), -1 for an unknown app token. */
    public int getEidState(String appToken) {
        Account acc = accounts.get(appToken);
        return acc == null ? -1 : acc.eidState == null ? 0 : acc.eidState;
    }

    /** The password the server holds for an app token: the one set, or the one a password reset chose. */
    private String sl2Password(Account acc) {
        return acc.password != null ? acc.password : sl2Passwords.get(acc.appToken);
    }

    /** Returns an error text for the user, or null with the reply filled. */
    private String sl2(Account acc, int type, Document data, String sid, Body reply) throws Exception {
        if (type == 20) {
            Sl2Session s = new Sl2Session(acc.appToken);
            if (!sl2Command(s, text(data, "sl2command"))) {
                return "Der Signaturauftrag ist ungültig.";
            }
            s.returnUrl = text(data, "slIPCReturnUrl");
            String id = hex(16);
            sl2Sessions.put(id, s);
            reply.tag("SessionId", id);
            return null;
        }
        Sl2Session s = sid == null ? null : sl2Sessions.get(sid);
        if (s == null || !s.appToken.equals(acc.appToken) || System.currentTimeMillis() > s.validTo) {
            return "Die Sitzung ist abgelaufen.";
        }
        if (type == 21) {
            int failures = sl2Failures.getOrDefault(acc.appToken, 0);
            if (failures >= SL2_MAX_TRIES) {
                return "Ihr Signaturpasswort ist gesperrt.";
            }
            String password = sl2Password(acc);
            if (!acc.appToken.substring(0, 8).equals(text(data, "mobilephonenumber"))
                    || password == null || !password.equals(text(data, "signaturepassword"))) {
                sl2Failures.put(acc.appToken, failures + 1);
                return failures + 1 >= SL2_MAX_TRIES ? "Ihr Signaturpasswort ist gesperrt."
                        : "Telefonnummer oder Signaturpasswort falsch.";
            }
            sl2Failures.remove(acc.appToken);
            if (s.reference == null) {
                s.reference = requestSignature(acc.appToken, sl2ToSign(s).toString(2));
            }
            reply.tag("pollingId", newPoll(acc));
            return null;
        }
        SignRequest r = null;
        for (SignRequest x : acc.requests) {
            if (x.reference.equals(s.reference)) {
                r = x;
            }
        }
        if (r == null) {
            return "Die Sitzung ist abgelaufen.";
        }
        if (type == 22 && acc.eidState != null && acc.eidState == 1 && !s.upgradeOffered) {
            // a basic eID is offered the upgrade first (answered by generic command 12)
            s.upgradeOffered = true;
            reply.raw("<RespData type=\"13\">").tag("SessionId", sid).tag("GenericCommandType", "11")
                    .tag("TermsOfUse", getBaseUrl() + "/activation").raw("</RespData>");
            return null;
        }
        if (type == 22) {
            if (r.signature == null) {
                reply.raw("<RespData type=\"23\">").tag("SessionId", sid).tag("UseAuthCode", String.valueOf(acc.useAuthCode))
                        .raw("<InnerTanObject>").tag("TAN", r.tan).tag("IdentificationUrl", getBaseUrl() + "/activation")
                        .tag("SMSText", "Signatur " + r.reference).tag("ValidTo", time(r.validTo))
                        .tag("WebDataUrl", getBaseUrl() + "/doc?tan=" + r.tan).tag("ReferenceValue", r.reference)
                        .tag("NumDocs", "1").tag("NonceToSign", r.nonce).tag("AuthCode", String.valueOf(acc.useAuthCode)).raw("</InnerTanObject>")
                        .raw("</RespData>");
            } else {
                reply.raw("<RespData type=\"24\">").tag("SessionId", sid).tag("RedirectUrl", s.redirectUrl).raw("</RespData>");
            }
            return null;
        }
        // 23: the second factor over ReferenceValue + NonceToSign releases the holder's signature
        if (r.signature != null || !r.tan.equals(text(data, "Tan"))) {
            return "Der Signaturauftrag ist nicht mehr gültig.";
        }
        byte[] sig = b64d(text(data, "AuthenticationSignature"));
        if (acc.secondFactorCert == null || !verify(acc.secondFactorCert.getPublicKey(),
                (r.reference + r.nonce).getBytes(StandardCharsets.UTF_8), sig)) {
            return "Die Signatur ist ungültig.";
        }
        r.signature = b64(sig);
        s.redirectUrl = sl2Answer(acc, s);
        reply.tag("pollingId", newPoll(acc));
        return null;
    }

    /**
     * Reads the SL2 container (Base64URL JSON); a call or
     * redirect carries the VDA command in reqParams.slcommand.
     */
    private static boolean sl2Command(Sl2Session s, String value) {
        try {
            org.json.JSONObject container = sl2Json(value);
            org.json.JSONObject payload = container.getJSONObject("payload");
            String name = payload.optString("name");
            org.json.JSONObject params = payload.optJSONObject("params");
            org.json.JSONObject reqParams = params == null ? null : params.optJSONObject("reqParams");
            if (("call".equals(name) || "redirect".equals(name)) && reqParams != null && reqParams.has("slcommand")) {
                return sl2Command(s, reqParams.getString("slcommand"));
            }
            s.reqId = container.has("reqID") ? container.getString("reqID") : null;
            s.transactionId = container.has("transactionID") ? container.getString("transactionID") : null;
            s.name = name;
            s.params = params == null ? new org.json.JSONObject() : params;
            return !name.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static org.json.JSONObject sl2Json(String value) throws Exception {
        String v = value.trim();
        if (!v.startsWith("{")) {
            v = new String(Base64.getUrlDecoder().decode(v.replace('+', '-').replace('/', '_').replace("=", "")),
                    StandardCharsets.UTF_8);
        }
        return new org.json.JSONObject(v);
    }

    private static org.json.JSONObject sl2ToSign(Sl2Session s) throws Exception {
        org.json.JSONObject o = new org.json.JSONObject().put("reqID", s.reqId).put("name", s.name).put("params", s.params);
        return s.transactionId == null ? o : o.put("transactionID", s.transactionId);
    }

    /**
     * The answer container: the command signed with the holder's key as a JWS (ES256, x5c) in
     * result.signedPayload; with a dataUrl wrapped in a call that posts it there. Returned as the
     * address the app goes back to: slIPCReturnUrl?slcommand=Base64URL.
     */
    private String sl2Answer(Account acc, Sl2Session s) throws Exception {
        KeyPair key = sl2Keys.computeIfAbsent(acc.appToken, t -> {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                ec.initialize(new ECGenParameterSpec("secp256r1"), random);
                return ec.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        if (!sl2Certs.containsKey(acc.appToken)) {
            sl2Certs.put(acc.appToken, issue(new X500Name("CN=" + (acc.user == null ? acc.friendlyName : acc.user)),
                    key.getPublic(), false, caKey));
        }
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String header = url.encodeToString(new org.json.JSONObject().put("alg", "ES256")
                .put("x5c", new org.json.JSONArray().put(b64(sl2Certs.get(acc.appToken).getEncoded())))
                .toString().getBytes(StandardCharsets.UTF_8));
        String body = url.encodeToString(sl2ToSign(s).toString().getBytes(StandardCharsets.UTF_8));
        Signature es = Signature.getInstance("SHA256withECDSAinP1363Format");
        es.initSign(key.getPrivate());
        es.update((header + "." + body).getBytes(StandardCharsets.US_ASCII));
        String jws = header + "." + body + "." + url.encodeToString(es.sign());

        org.json.JSONObject answer = sl2Container(s).put("payload", new org.json.JSONObject().put("name", s.name)
                .put("result", new org.json.JSONObject().put("signedPayload", jws)));
        String dataUrl = s.params.optString("dataUrl", "");
        if (!dataUrl.isEmpty()) {
            answer = sl2Container(s).put("payload", new org.json.JSONObject().put("name", "call")
                    .put("params", new org.json.JSONObject().put("url", dataUrl).put("method", "POST")
                            .put("includeTransactionID", s.transactionId != null)
                            .put("reqParams", new org.json.JSONObject().put("slcommand",
                                    url.encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8))))));
        }
        String back = s.returnUrl.isEmpty() ? "app://app" : s.returnUrl;
        return back + (back.contains("?") ? "&" : "?") + "slcommand="
                + url.encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static org.json.JSONObject sl2Container(Sl2Session s) throws Exception {
        org.json.JSONObject c = new org.json.JSONObject().put("v", "10").put("respID", java.util.UUID.randomUUID().toString());
        if (s.reqId != null) {
            c.put("inResponseTo", s.reqId);
        }
        return s.transactionId == null ? c : c.put("transactionID", s.transactionId);
    }

    /** The reference value of the SL2 signature of a transaction (for getReceivedSignature), null before the password. */
    public String getSl2Reference(String transactionId) {
        for (Sl2Session s : sl2Sessions.values()) {
            if (s.reference != null && transactionId.equals(s.transactionId)) {
                return s.reference;
            }
        }
        return null;
    }

    /** The certificate of the holder's signature key (after the first SL2 signature), null before. */
    public X509Certificate getSignatureCertificate(String appToken) {
        return sl2Certs.get(appToken);
    }

    // ********************************
    // message layer
    // ********************************

    private Document decryptCommand(Document cmd, String b64Key) {
        try {
            byte[] plain = gcm(false, b64d(b64Key), b64d(text(cmd, "IV")), b64d(text(cmd, "EncData")));
            return plain == null ? null : xml(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static int commandType(Document data) {
        NodeList l = data.getElementsByTagName("Command");
        return l.getLength() == 0 ? -1 : parseInt(((Element) l.item(0)).getAttribute("Type"));
    }

    /** Inner reply code 0 with the data encrypted under the app token's current key; the NewAES in it becomes the next key. */
    private String encrypted(String nonce, Account acc, Body data) throws Exception {
        String newAes = b64(randomBytes(32));
        String plain = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Data><NewAES>" + newAes + "</NewAES>"
                + data.sb + "</Data>";
        byte[] iv = randomBytes(12);
        String enc = b64(gcm(true, b64d(acc.aesKey), iv, plain.getBytes(StandardCharsets.UTF_8)));
        acc.aesKey = newAes;
        return signed(nonce, OK, body().tag("EncData", enc).tag("IV", b64(iv)));
    }

    private String error(String nonce, int code, String message) throws Exception {
        Body b = body();
        if (message != null) {
            b.tag("errmsg", message);
        }
        return signed(nonce, code, b);
    }

    /** The outer reply: Base64 of the inner XML and the r||s signature over its bytes. */
    private String signed(String nonce, int code, Body content) throws Exception {
        String inner = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response code=\"" + code + "\">"
                + (nonce != null ? "<nonce>" + escape(nonce) + "</nonce>" : "") + content.sb + "</Response>";
        byte[] bytes = inner.getBytes(StandardCharsets.UTF_8);
        Signature sig = Signature.getInstance("SHA256withECDSAinP1363Format");
        sig.initSign(replyKey.getPrivate());
        sig.update(bytes);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><b64Response>" + b64(bytes)
                + "</b64Response><b64Signature>" + b64(sig.sign()) + "</b64Signature></Response>";
    }

    /** A Signature in the outer command must be the app's message signing key's over the decoded EncData. */
    private static boolean signatureValid(Account acc, Document cmd) {
        String signature = text(cmd, "Signature");
        return signature.isEmpty() || (acc.messageVerifyKey != null
                && verify(acc.messageVerifyKey, b64d(text(cmd, "EncData")), b64d(signature)));
    }

    /** The app's command signatures come from the Android key store: DER, or r||s. */
    private static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        for (String alg : new String[]{"SHA256withECDSA", "SHA256withECDSAinP1363Format", "SHA256withRSA"}) {
            try {
                Signature s = Signature.getInstance(alg);
                s.initVerify(key);
                s.update(data);
                if (s.verify(signature)) {
                    return true;
                }
            } catch (Exception ignored) {
                // next form
            }
        }
        return false;
    }

    static byte[] gcm(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** Inner XML content, tags in the order added, values escaped. */
    static final class Body {
        final StringBuilder sb = new StringBuilder();

        Body tag(String name, String value) {
            sb.append('<').append(name).append('>').append(escape(value == null ? "" : value))
                    .append("</").append(name).append('>');
            return this;
        }

        Body raw(String xml) {
            sb.append(xml);
            return this;
        }
    }

    private static Body body() {
        return new Body();
    }

    // ********************************
    // certificates
    // ********************************

    private X509Certificate issue(X500Name subject, PublicKey key, boolean ca, KeyPair issuerKey) throws Exception {
        X500Name issuer = issuerKey == null ? subject : new X500Name(caCert.getSubjectX500Principal().getName());
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random).setBit(63),
                new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000), subject, key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        java.security.PrivateKey signer = issuerKey == null ? caKey.getPrivate() : issuerKey.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private X509Certificate selfSigned(KeyPair key) throws Exception {
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, new BigInteger(64, random).setBit(63),
                new Date(now - 60_000L), new Date(now + 24L * 3600 * 1000), name, key.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())));
    }

    // ********************************
    // small helpers
    // ********************************

    private static Document xml(String s) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.trim().getBytes(StandardCharsets.UTF_8)));
    }

    /** Text of the first element of that name, "" when absent. */
    static String text(Document doc, String name) {
        NodeList l = doc.getElementsByTagName(name);
        Node n = l.getLength() == 0 ? null : l.item(0);
        return n == null ? "" : n.getTextContent().trim();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (byte x : randomBytes(n)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static byte[] b64d(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 && b.length > 1 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] fixed(BigInteger v, int len) {
        byte[] u = unsigned(v);
        byte[] out = new byte[len];
        System.arraycopy(u, 0, out, len - u.length, u.length);
        return out;
    }
}
