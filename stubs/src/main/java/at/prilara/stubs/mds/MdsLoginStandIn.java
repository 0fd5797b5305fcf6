// Stand-in for the MDS login: the SAML IdP stand-in (at.prilara.stubs.saml) with the MDS browser
// login and the MDS portal's QR content for binding a device.
// - Browser login: a browser at the SSO URL without the app's cookie goes to the login flow
//   SSO?execution=eNs1, a page that hands the app its challenge through
//   sendChallenge('<execution>', '<challenge>') (AuthActionFragment reads it, MdsPlugin signs it with
//   the binding key); the browser then comes back to SSO?execution=...&_eventId_proceed=1 with that
//   JWT in cookie jwtidp and is signed in, on to the SP with a SAML artifact.
// - QR content: {@link #newBindingQrCode} gives the QR code {"url": BASE/qr/ID} the portal shows a
//   signed-in user; the URL answers with a JWS of {"encrypted-jwt", "binding-service"}
//   (BindingClient.getBindingWithQrCode). The encrypted JWT names the user; when the binding service
//   sends the app here to log in, it comes as cookie jwtidp (SamlSetJwtIdpCookieStrategy) and signs
//   that user in, once, before it expires.
package at.prilara.stubs.mds;

import static at.prilara.stubs.http.Exchanges.cookie;
import static at.prilara.stubs.http.Exchanges.send;

import at.prilara.stubs.saml.SamlIdpStandIn;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.sun.net.httpserver.HttpExchange;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class MdsLoginStandIn extends SamlIdpStandIn {

    private static final long TOKEN_MILLIS = 10 * 60 * 1000;

    private final String bindingServiceUrl;
    private final SecretKey tokenKey;
    private final KeyPair qrKey;
    /** execution -> the login flow it runs */
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    /** QR id -> the user it was made for */
    private final Map<String, String> qrCodes = new ConcurrentHashMap<>();
    private final Set<String> usedTokens = ConcurrentHashMap.newKeySet();

    private static final class Login {
        final AuthnRequest request;
        final String challenge;

        Login(AuthnRequest request, String challenge) {
            this.request = request;
            this.challenge = challenge;
        }
    }

    private MdsLoginStandIn(String bindingServiceUrl) throws Exception {
        this.bindingServiceUrl = bindingServiceUrl;
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(256, random);
        tokenKey = aes.generateKey();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"), random);
        qrKey = ec.generateKeyPair();
        createContext("/qr/", this::qrContent);
    }

    /**
     * Starts the MDS login (and SAML IdP) on 127.0.0.1 with a port chosen by the system; its QR
     * codes send the app to the binding service at bindingServiceUrl.
     */
    public static MdsLoginStandIn start(String bindingServiceUrl) throws Exception {
        return new MdsLoginStandIn(bindingServiceUrl);
    }

    /** The QR code the MDS portal shows the signed-in user subject to bind a device. */
    public String newBindingQrCode(String subject) {
        String id = UUID.randomUUID().toString();
        qrCodes.put(id, subject);
        return "{\"url\":\"" + getBaseUrl() + "/qr/" + id + "\"}";
    }

    private void qrContent(HttpExchange ex) throws Exception {
        String subject = qrCodes.remove(ex.getRequestURI().getPath().substring("/qr/".length()));
        if (subject == null) {
            send(ex, 404, "text/plain", "unknown QR code");
            return;
        }
        EncryptedJWT token = new EncryptedJWT(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A256GCM),
                new JWTClaimsSet.Builder().issuer(getEntityId()).subject(subject).jwtID(newId())
                        .expirationTime(new Date(System.currentTimeMillis() + TOKEN_MILLIS)).build());
        token.encrypt(new DirectEncrypter(tokenKey));
        JWSObject content = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256).type(JOSEObjectType.JOSE).build(),
                new Payload(Map.<String, Object>of("encrypted-jwt", token.serialize(), "binding-service", bindingServiceUrl)));
        content.sign(new ECDSASigner((ECPrivateKey) qrKey.getPrivate()));
        send(ex, 200, "application/jose", content.serialize());
    }

    @Override
    protected void sso(HttpExchange ex, Map<String, String> query) throws Exception {
        String execution = query.get("execution");
        if (execution == null) {
            super.sso(ex, query);
            return;
        }
        Login login = logins.get(execution);
        if (login == null) {
            send(ex, 404, "text/plain", "unknown login flow");
        } else if (query.containsKey("_eventId_proceed")) {
            String jwtidp = cookie(ex, "jwtidp");
            if (jwtidp == null) {
                throw new GeneralSecurityException("no answer from the app");
            }
            String subject = subjectOf(jwtidp, login.request);
            logins.remove(execution);
            signIn(ex, login.request, subject);
        } else {
            send(ex, 200, "text/html; charset=utf-8", "<html><head><script>function sendChallenge(execution, challenge) {"
                    + " document.getElementById('challenge').textContent = challenge; }</script></head>"
                    + "<body onload=\"sendChallenge('" + execution + "', '" + login.challenge + "')\">"
                    + "<h1>Anmeldung mit der App</h1><p>Bitte bestätigen Sie die Anmeldung in der App: <span id=\"challenge\"></span></p>"
                    + "<form method=\"get\"><input type=\"hidden\" name=\"execution\" value=\"" + execution + "\">"
                    + "<button type=\"submit\" name=\"_eventId_proceed\" value=\"1\">Weiter</button></form></body></html>");
        }
    }

    /** A browser starts the MDS login flow. */
    @Override
    protected void browserLogin(HttpExchange ex, AuthnRequest request) throws Exception {
        String execution = "e" + newId().substring(1, 9) + "s1";
        logins.put(execution, new Login(request, newChallenge(request)));
        ex.getResponseHeaders().set("Location", getSsoUrl() + "?execution=" + execution);
        send(ex, 302, "text/plain", "");
    }

    /** The encrypted JWT of a QR code signs in its user; any other jwtidp is the app's signed JWT. */
    @Override
    protected String subjectOf(String jwtidp, AuthnRequest request) throws Exception {
        if (jwtidp.split("\\.", -1).length != 5) {
            return super.subjectOf(jwtidp, request);
        }
        EncryptedJWT token = EncryptedJWT.parse(jwtidp);
        try {
            token.decrypt(new DirectDecrypter(tokenKey));
        } catch (JOSEException e) {
            throw new GeneralSecurityException("QR code login not issued here", e);
        }
        JWTClaimsSet claims = token.getJWTClaimsSet();
        if (claims.getExpirationTime().before(new Date()) || !usedTokens.add(claims.getJWTID())) {
            throw new GeneralSecurityException("QR code login expired or used");
        }
        return claims.getSubject();
    }
}
