/*
 * Drives the client side of a device binding and answers questions about an existing one. It
 * fetches signed parameters from a binding service, has KeyStoreService create a key pair and
 * certificate signing request, posts that request, and stores the returned certificate and
 * revocation token. The public entry points getBindingWithQrCode, getBinding and
 * getBindingWithEidasQrCode all lead into the private getBinding. That method builds one
 * OkHttpClient with redirects disabled and its own cookie jar, and the same client is reused for
 * the params fetch, the CSR post, auth resumption and logout. getResponseBody turns redirects into
 * exceptions; getBinding or the CSR callback turns those into delegate calls, which re-enter later
 * through the Delegate.Callback built by createCallback. Outcomes reach the caller only through
 * the Success, Error and NoBinding callbacks. The query, destroy and revoke methods reload the
 * certificate from the key store on each call.
 */
package at.prilara.bindingclient;

import android.net.Uri;
import android.util.Base64;

import at.prilara.bindingclient.data.BindingDeviceInfo;
import at.prilara.bindingclient.data.BindingParams;
import at.prilara.bindingclient.data.BindingPostRequest;
import at.prilara.bindingclient.data.BindingPostResponse;
import at.prilara.bindingclient.data.QrCodeContent;
import at.prilara.common.AppIdService;
import at.prilara.common.AuthSelection;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.BindingEnvironment;
import at.prilara.common.BindingInformation;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.exception.ProblemDetails;
import at.prilara.common.exception.detail.AttestationException;
import at.prilara.common.exception.detail.BindingExistsException;
import at.prilara.common.exception.detail.QrCodeException;
import at.prilara.common.exception.detail.UnsupportedAuthenticationSelectionException;
import at.prilara.common.exception.general.BindingClientException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.common.exception.internal.HttpStatusException;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.SimpleCookieJar;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage bindings on Android devices.
 */
public class BindingClient {

    private static final Logger log = LoggerFactory.getLogger(BindingClient.class);

    /**
     * Sent as the X-Requested-With header on the QR code fetch and on every request of the binding
     * client built in getBinding.
     */
    private final String headerValue = "Android Binding Library 2.1.1";

    /**
     * Receives SAML and auth-handler redirects, and also the JWT taken from a QR code. The binding
     * continues once the delegate calls back through the Delegate.Callback from createCallback.
     */
    private final Delegate delegate;
    private final KeyStoreService keyStoreService;
    private final AppIdService appIdService;
    private final RevocationService revocationService;
    private final HttpClientBuilder httpClientBuilder;
    private final JwtSignatureVerifier jwtSignatureVerifier;
    private final ContextAdapter contextAdapter;
    /**
     * Passed both to key generation and to CSR generation, so the key and its signing use the same
     * user-authentication policy.
     */
    private final AuthSelection authSelection;
    /**
     * Derived from authSelection in both constructors, so the two cannot disagree.
     */
    private final int userAuthTimeout;

    /**
     * Create BindingClient using only biometric authentication
     * @param delegate to continue after app2app redirection.
     * This can happen when TAN or PIN, or e-IDAS authentication is required
     * @param keyStoreService necessary to store and manage the binding.
     * @param appIdService provides the current and previous AppIds of the application.
     * @param revocationService necessary to revoke the binding.
     * @param httpClientBuilder builder for the HTTP clients used in the binding process.
     * @param jwtSignatureVerifier verifies the signature of the QR code content.
     * @param contextAdapter where the BindingClient is integrated, to get the context where
     *                       operation must be run on.
     */
    public BindingClient(Delegate delegate, KeyStoreService keyStoreService, AppIdService appIdService,
                         RevocationService revocationService, HttpClientBuilder httpClientBuilder, JwtSignatureVerifier jwtSignatureVerifier,
                         ContextAdapter contextAdapter) {
        this.delegate = delegate;
        this.keyStoreService = keyStoreService;
        this.appIdService = appIdService;
        this.revocationService = revocationService;
        this.httpClientBuilder = httpClientBuilder;
        this.jwtSignatureVerifier = jwtSignatureVerifier;
        this.contextAdapter = contextAdapter;

        // The short constructor fixes the selection to ONLY_BIOMETRY and takes the timeout from
        // it.
        this.authSelection = AuthSelection.ONLY_BIOMETRY;
        this.userAuthTimeout = authSelection.getUserAuthTimeout();
    }

    /**
     * Create BindingClient
     * @param delegate to continue after app2app redirection.
     * This can happen when TAN or PIN, or e-IDAS authentication is required
     * @param keyStoreService necessary to store and manage the binding.
     * @param appIdService provides the current and previous AppIds of the application.
     * @param revocationService necessary to revoke the binding.
     * @param httpClientBuilder builder for the HTTP clients used in the binding process.
     * @param jwtSignatureVerifier verifies the signature of the QR code content.
     * @param contextAdapter where the BindingClient is integrated, to get the context where
     *                       operation must be run on.
     * @param authSelection selection of the user authentication method before the binding is used
     */
    public BindingClient(Delegate delegate, KeyStoreService keyStoreService, AppIdService appIdService,
                         RevocationService revocationService, HttpClientBuilder httpClientBuilder, JwtSignatureVerifier jwtSignatureVerifier,
                         ContextAdapter contextAdapter, AuthSelection authSelection) {
        this.delegate = delegate;
        this.keyStoreService = keyStoreService;
        this.appIdService = appIdService;
        this.revocationService = revocationService;
        this.httpClientBuilder = httpClientBuilder;
        this.jwtSignatureVerifier = jwtSignatureVerifier;
        this.contextAdapter = contextAdapter;

        this.authSelection = authSelection;
        // authSelection is dereferenced here, so a null selection makes construction fail.
        this.userAuthTimeout = authSelection.getUserAuthTimeout();
    }

    /**
     * Get binding from given QR code URL by starting the process
     * (getBinding).
     * @param qrCodeUrl QR code URL
     * @param success callback with binding information, if binding process was
     *                successful
     * @param error callback, if this or any further request failed
     */
    public void getBindingWithQrCode(String qrCodeUrl, Success success,
                                     Error error) {
        log.debug("getBindingWithQrCode: Starting: " + qrCodeUrl);
        String bindingUrl;
        try {
            // Any failure, including network errors, is caught as Throwable and reported through
            // error. In that case getBinding is not started.
            QrCodeContent qrCodeContent = extractValuesFromQrCode(qrCodeUrl);
            bindingUrl = qrCodeContent.getBindingService();
            // The JWT from the verified QR payload is handed to the delegate before the binding
            // process begins.
            delegate.setJwtValue(qrCodeContent.getEncryptedJwt());
        } catch (Throwable t) {
            log.error("getBindingWithQrCode: error extracting values from QR code", t);
            error.error(BindingClientException.build(t, contextAdapter));
            return;
        }

        // Runs only after the QR code was fetched, verified and parsed.
        getBinding(bindingUrl, BindingAuthMethod.QR_CODE, success, error);
    }

    /**
     * Fetches the QR code URL with a plain GET and expects a compact JWS as the body. The
     * signature is verified under the name "qrBinding" before the payload is parsed into
     * QrCodeContent. Unlike getBinding, this client does not disable redirects or add a cookie
     * jar. No status code is checked, so an error page fails JWS parsing and surfaces as
     * QrCodeException.
     */
    private QrCodeContent extractValuesFromQrCode(String qrCodeUrl)
        throws IOException, QrCodeException {
        OkHttpClient httpClient = httpClientBuilder.getBuilder()
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .addHeader("X-Requested-With", headerValue)
                            .build();
                    return chain.proceed(request);
                })
                .build();

        Request request = new Request.Builder()
                .url(qrCodeUrl)
                .get()
                .build();

        // try-with-resources closes the response, and with it the connection, on every path,
        // including the QrCodeException path.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Body is null");
            }
            // Reads the whole body into memory. A null body becomes an IOException rather than a
            // QrCodeException.
            String bodyString = body.string();

            try {
                JWSObject jwsObject = JWSObject.parse(bodyString);
                jwtSignatureVerifier.verify("qrBinding", jwsObject);
                return QrCodeContent.parse(new JSONObject(jwsObject.getPayload().toJSONObject()));
            } catch (Exception e) {
                log.warn("extractValuesFromQrCode failed", e);
                throw new QrCodeException(e);
            }
        }
    }

    /**
     * Check if the binding key is not suitable for JWT-based authentication and therefore
     * has to be migrated.
     * @return true if the binding key must be migrated
     */
    public boolean bindingKeyNeedsMigration201904() {
        // Returns true only when the key store reports that the key is unsuitable for JWT auth. A
        // CryptoException yields false, so a key that cannot be checked is treated as not needing
        // migration.
        boolean keyCompatible;
        try {
            keyCompatible = keyStoreService.isKeySuitableForJwtAuth();
        } catch (CryptoException e) {
            log.warn("useJwtAuthWithBindingKey: error", e);
            return false;
        }
        return !keyCompatible;
    }

    /**
     * Get binding from given binding service URL by starting the process.
     * The binding process may need VDA authentication.
     * @param bindingUrl URL of the binding service.
     * @param success Handler for binding success
     * @param error Handler for errors
     */
    public void getBinding(String bindingUrl, Success success, Error error) {
        getBinding(bindingUrl, BindingAuthMethod.VDA, success, error);
    }

    /**
     * Get binding from given binding service URL by starting the process.
     * The binding process may need e-IDAS authentication.
     * @param bindingUrl URL of the binding service.
     * @param success Handler for binding success
     * @param error Handler for errors
     */
    public void getBindingWithEidasQrCode(String bindingUrl, Success success, Error error) {
        getBinding(bindingUrl, BindingAuthMethod.EIDAS, success, error);
    }

    /**
     * Common start of all binding flows. The auth method is only passed on: to CSR handling and,
     * through the callbacks, to the delegate.
     */
    private void getBinding(String bindingUrl, BindingAuthMethod bindingAuthMethod, Success success, Error error) {
        log.debug("getBinding: Starting: " + bindingUrl);

        // followRedirects(false) is required so that getResponseBody can see Location headers and
        // classify them. The fresh SimpleCookieJar keeps session cookies for this attempt across
        // every later request made with the same client.
        OkHttpClient httpClient = httpClientBuilder.getBuilder()
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .addHeader("X-Requested-With", headerValue)
                            .build();
                    return chain.proceed(request);
                })
                .followRedirects(false)
                .cookieJar(new SimpleCookieJar())
                .build();

        try {
            // An existing certificate blocks a new binding. Callers must destroy the binding first
            // or they receive BindingExistsException through error.
            if (getBindingSubject() != null) {
                throw new BindingExistsException();
            }
            // Returns once step 3 has handed work to keyStoreService.generateCsr. Later results
            // arrive only through the CSR callbacks.
            performBindingProcessAsync(bindingUrl, httpClient, bindingAuthMethod, success, error);
        } catch (Throwable t) {
            // Here this exception can come only from the step-1 params request, because failures
            // from step 4 onward are handled inside the CSR callback. The delegate gets the SAML
            // location plus a callback bound to the same client, so cookies survive the round
            // trip.
            if (t instanceof SamlAuthRequiredException) {
                log.info("getBinding: Need Saml auth", t);
                delegate.callAgainAfterSamlAuth(
                        ((SamlAuthRequiredException) t).url,
                        error,
                        createCallback(httpClient, bindingUrl, bindingAuthMethod, success, error));
            } else {
                log.error("getBinding: error", t);
                error.error(BindingClientException.build(t, contextAdapter));
            }
        }
    }

    /**
     * Builds the resumption hooks for the delegate. The SAML path restarts the whole process from
     * step 1. The auth-handler path skips straight to the final post. Both reuse httpClient, so
     * cookies set before the redirect are still sent.
     */
    Delegate.Callback createCallback(OkHttpClient httpClient, String bindingUrl, BindingAuthMethod bindingAuthMethod, Success success, Error error) {
        return new Delegate.Callback() {
            @Override
            public void resumeBindingWithSamlAssertion(JSONObject message) {
                BindingClient.this.resumeBindingWithAssertion(httpClient, bindingUrl, message, bindingAuthMethod, success, error);
            }

            @Override
            public void resumeBindingWithAuthHandlerResponse(String url) {
                try {
                    // Exceptions are caught here because this runs from the delegate, outside any
                    // of this class's try blocks.
                    BindingClient.this.resumeBindingWithAuthHandlerResponse(httpClient, url, success);
                } catch (Exception t) {
                    log.error("resumeBindingWithAuthHandlerResponse: error", t);
                    error.error(BindingClientException.build(t, contextAdapter));
                }
            }
        };
    }

    /**
     * The assertion is redeemed with the same client first, so the session cookie it produces is
     * present when step 1 runs again. Any failure in either part goes to error.
     */
    void resumeBindingWithAssertion(OkHttpClient httpClient, String bindingUrl, JSONObject message, BindingAuthMethod bindingAuthMethod, Success success, Error error) {
        try {
            log.debug("resumeBindingWithSamlAssertion: Starting: " + bindingUrl);
            new SamlClient().cashInAssertion(httpClient, message);
            performBindingProcessAsync(bindingUrl, httpClient, bindingAuthMethod, success, error);
            log.debug("resumeBindingWithSamlAssertion: Success");
        } catch (Throwable t) {
            log.error("resumeBindingWithSamlAssertion: error", t);
            error.error(BindingClientException.build(t, contextAdapter));
        }
    }

    /**
     * Validate if binding is valid at this moment in time.
     * Checks the X509 certificate for validity only.
     * @return true, if binding certificate is valid, false otherwise.
     */
    public boolean isBindingValidCurrently() {
        // Returns false when no certificate is stored or loading fails. Otherwise it compares the
        // current time against the certificate's notBefore and notAfter.
        boolean valid = false;
        try {
            X509CertificateHolder x509CertificateHolder = keyStoreService.loadCertificate();
            if (x509CertificateHolder != null) {
                valid = x509CertificateHolder.isValidOn(new Date());

                log.debug("isBindingValidCurrently: " + valid);
                log.debug("isBindingValidCurrently: Not before: " + x509CertificateHolder.getNotBefore() +
                        ", not after " + x509CertificateHolder.getNotAfter());
            }
        } catch (Throwable t) {
            log.debug("isBindingValidCurrently: " + null);
        }

        return valid;
    }

    /**
     * Get subject of binding, e.g. user identification number.
     * @return String representation of the subject, or null if no binding exists at all.
     */
    public String getBindingSubject() {
        // Doubles as the existence check in getBinding. A load failure is treated the same as
        // having no binding and returns null.
        try {
            X509CertificateHolder x509CertificateHolder = keyStoreService.loadCertificate();
            if (x509CertificateHolder != null) {
                String subjectString = x509CertificateHolder.getSubject().toString();
                log.debug("getBindingSubject: " + subjectString);
                return subjectString;
            }
        } catch (Throwable t) {
            // ignore
        }
        log.debug("getBindingSubject: " + null);
        return null;
    }

    /**
     * Get binding environment (P, Q, or T) from binding
     * @return binding environment if any binding exists, null otherwise
     */
    public BindingEnvironment getBindingEnvironment() {
        // Returns null when there is no certificate or loading fails. Otherwise the environment is
        // worked out from the certificate names by extractEnvironment.
        try {
            X509CertificateHolder x509CertificateHolder = keyStoreService.loadCertificate();
            if (x509CertificateHolder != null) {
                BindingEnvironment bindingEnvironment = extractEnvironment(x509CertificateHolder);
                log.debug("getBindingEnvironment: " + bindingEnvironment);
                return bindingEnvironment;
            }
        } catch (Throwable t) {
            // ignore
        }
        log.debug("getBindingEnvironment: " + null);
        return null;
    }

    /**
     * Get binding information including subject and environment
     * @return binding information if any binding exists, null otherwise
     */
    public BindingInformation getBindingInformation() {
        // Same null rule as getBindingSubject. Errors from createBindingInformation, including
        // from revocationService, also end in null.
        try {
            X509CertificateHolder x509CertificateHolder = keyStoreService.loadCertificate();
            if (x509CertificateHolder != null) {
                BindingInformation bindingInformation = createBindingInformation(x509CertificateHolder);
                log.debug("getBindingInformation: " + bindingInformation);
                return bindingInformation;
            }
        } catch (Throwable t) {
            // ignore
        }
        log.debug("getBindingInformation: " + null);
        return null;
    }

    /**
     * Everything except serviceUrl comes from the certificate. serviceUrl is read from
     * revocationService.
     */
    private BindingInformation createBindingInformation(X509CertificateHolder x509CertificateHolder) {
        BindingEnvironment bindingEnvironment = extractEnvironment(x509CertificateHolder);
        String subject = x509CertificateHolder.getSubject().toString();
        Date notBefore = x509CertificateHolder.getNotBefore();
        Date notAfter = x509CertificateHolder.getNotAfter();
        String serviceUrl = revocationService.getBindingServiceUrl();
        return new BindingInformation(notAfter, notBefore, serviceUrl, subject, bindingEnvironment);
    }

    /**
     * Irreversibly destroy key and associated binding.
     * Callback is called when binding is successfully destroyed.
     * @param revoke flag to control insertion of binding into revocation list
     * @param success callback with binding information object
     * @param noBinding callback, if no binding is present
     */
    public void destroyBinding(boolean revoke, Success success, NoBinding noBinding) {
        // The information is captured before destroyBinding removes the certificate, which could
        // no longer be read afterwards. The key is destroyed before revocation runs. Any
        // exception, including one from revocation after the key is gone, is reported through
        // noBinding.
        try {
            log.debug("destroyBinding: Starting");
            X509CertificateHolder x509CertificateHolder = keyStoreService.loadCertificate();
            if (x509CertificateHolder == null) {
                noBinding.noBinding();
                return;
            }
            BindingInformation bindingInformation =
                    createBindingInformation(x509CertificateHolder);

            keyStoreService.destroyBinding();
            revocationService.revokeBinding(revoke);
            log.debug("destroyBinding: Success");
            success.success(bindingInformation);
        } catch (Throwable t) {
            log.warn("destroyBinding: error", t);
            noBinding.noBinding();
        }
    }

    /**
     * Logically destroy binding by revoking it. The binding certificate is kept in keystore.
     * @param revoke flag to control insertion of binding into revocation list
     * @param success callback with binding information object
     * @param noBinding callback, if no binding is present
     */
    public void revokeBinding(boolean revoke, Success success, NoBinding noBinding) {
        // Leaves the key store untouched, so getBindingSubject and isBindingValidCurrently still
        // see the certificate after a revoke. Any exception is reported through noBinding.
        try {
            log.debug("revokeBinding: Starting");
            X509CertificateHolder x509CertificateHolder = keyStoreService.loadCertificate();
            if (x509CertificateHolder == null) {
                noBinding.noBinding();
                return;
            }
            BindingInformation bindingInformation =
                    createBindingInformation(x509CertificateHolder);

            revocationService.revokeBinding(revoke);
            log.debug("revokeBinding: Success");
            success.success(bindingInformation);
        } catch (Throwable t) {
            log.warn("revokeBinding: error", t);
            noBinding.noBinding();
        }
    }

    // ############### Different private methods for the steps in the binding process

    private void performBindingProcessAsync(String bindingUrl, OkHttpClient httpClient,
                                            BindingAuthMethod bindingAuthMethod, Success success, Error error) throws Exception {
        // Step 1. Get parameters
        JOSEObject params = step1GetParams(bindingUrl, httpClient);

        // Step 2. Generate key pair
        KeyPair keyPair = step2GenerateKeyPair(params);

        // Step 3. Generate CSR
        step3GenerateCsr(bindingUrl, httpClient, params, keyPair, bindingAuthMethod, success, error);
    }

    // ---------------------------------------------------------
    // Step 1. Get parameters
    // ---------------------------------------------------------
    private JOSEObject step1GetParams(String bindingUrl, OkHttpClient httpClient) throws Exception {
        String url = Uri.parse(bindingUrl).buildUpon()
                .appendPath("params")
                .appendQueryParameter("os", "android")
                .appendQueryParameter("packageName", contextAdapter.getPackageName())
                .toString();

        String bodyString = getResponseBody(httpClient, buildGetRequest(url));

        // The JWS is kept whole because step 3 re-parses its payload and buildPostCsr sends its
        // serialized form back to the server.
        JWSObject jwsObject = JWSObject.parse(bodyString);
        log.debug("step1GetParams: from " + url + " get " + jwsObject.getParsedString());

        return jwsObject;
    }

    // ---------------------------------------------------------
    // Step 2. Generate key pair
    // ---------------------------------------------------------
    private KeyPair step2GenerateKeyPair(JOSEObject params) throws Exception {
        // The params payload is parsed here and parsed again in step 3. Both read the same
        // JOSEObject.
        BindingParams bindingParams = BindingParams.parse(new JSONObject(params.getPayload().toJSONObject()));
        log.debug("step2GenerateKeyPair: " + bindingParams);

        Number rsaLength = bindingParams.getRsaLength();
        String curveName = bindingParams.getCurveName();
        byte[] attestationChallenge = extractAttestationChallenge(bindingParams);

        // RSA is chosen only for a positive rsaLength. For example, 2048 takes the RSA path, while
        // null or 0 falls back to EC using curveName. 4096 also takes the RSA path, where it is
        // rejected.
        if (rsaLength != null && rsaLength.intValue() > 0) {
            return generateRsaKeyPair(rsaLength, attestationChallenge);
        } else {
            return generateEcKeyPair(curveName, attestationChallenge);
        }
    }

    /**
     * Falls back to the UTF-8 bytes of the params subject when the server sends no challenge or an
     * empty one.
     */
    private byte[] extractAttestationChallenge(BindingParams bindingParams) {
        byte[] attestationChallenge = bindingParams.getAttestationChallenge();
        if (attestationChallenge == null || attestationChallenge.length == 0) {
            return bindingParams.getSubject().getBytes(StandardCharsets.UTF_8);
        }
        return attestationChallenge;
    }

    /**
     * 2048 is the only RSA length accepted. Any other positive length throws CryptoException
     * before the key store is touched.
     */
    private KeyPair generateRsaKeyPair(Number rsaLength, byte[] challenge) throws CryptoException, UnsupportedAuthenticationSelectionException {
        final int RSA_LENGTH_2048 = 2048;

        int length = rsaLength.intValue();
        if (length != RSA_LENGTH_2048) {
            log.error("generateRsaKeyPair: unsupported RSA length " + rsaLength);
            throw new CryptoException("Unsupported RSA length");
        }

        return keyStoreService.generateKeyPair(length, "RSA", true, userAuthTimeout, challenge, authSelection);
    }

    /**
     * Objects.equals also handles a null curve, which is rejected with the same CryptoException.
     * secp256r1 maps to a 256-bit EC key.
     */
    private KeyPair generateEcKeyPair(String curve, byte[] challenge) throws CryptoException, UnsupportedAuthenticationSelectionException {
        final String EC_CURVE_SECP256R1 = "secp256r1";

        if (!Objects.equals(curve, EC_CURVE_SECP256R1)) {
            log.error("generateEcKeyPair: unsupported EC curve " + curve);
            throw new CryptoException("Unsupported EC curve");
        }

        return keyStoreService.generateKeyPair(256, "EC", true, userAuthTimeout, challenge, authSelection);
    }

    // ---------------------------------------------------------
    // Step 3. Generate CSR
    // ---------------------------------------------------------
    private void step3GenerateCsr(String bindingUrl, OkHttpClient httpClient, JOSEObject params,
                                  KeyPair keyPair, BindingAuthMethod bindingAuthMethod, Success success, Error error) {
        BindingParams bindingParams = BindingParams.parse(new JSONObject(params.getPayload().toJSONObject()));
        String postUrl = bindingParams.getPostUrl();
        String subject = bindingParams.getSubject();
        String url = Uri.parse(bindingUrl).buildUpon()
                .appendEncodedPath(postUrl)
                .build().toString();

        // Runs once the key store has produced the CSR. Each outcome is settled here (delegate,
        // success or error) rather than thrown back to getBinding.
        KeyStoreService.GenerateCsrCallback csrCallback = csr -> {
            try {
                step4PostCsr(csr, params, httpClient, url, success);
            } catch (AuthRequiredException t) {
                log.info("CryptoCallback: Need Auth", t);
                // The delegate receives both the binding URL and the redirect location. On resume,
                // the auth-handler path continues with the same client.
                delegate.callAgainAfterAuth(bindingUrl, t.url, error,
                        createCallback(httpClient, bindingUrl, bindingAuthMethod, success, error),
                        bindingAuthMethod);
            } catch (RedirectForSuccessException t) {
                // getResponseBody raised this for a redirect to the same resource or a sibling
                // path, so the flow moves to the final empty post on that location.
                try {
                    // a redirect signalling success is finished on the client side
                    resumeBindingWithAuthHandlerResponse(httpClient, t.url, success);
                } catch (Exception e) {
                    log.error("CryptoCallback: error", e);
                    error.error(BindingClientException.build(e, contextAdapter));
                }
            } catch (Throwable t) {
                log.error("CryptoCallback: error", t);
                error.error(BindingClientException.build(t, contextAdapter));
            }
        };

        // Reports failures raised by the key store while producing the CSR.
        KeyStoreService.CallbackError csrError = (Throwable t) -> {
            log.error("step3GenerateCsr: error", t);
            error.error(BindingClientException.build(t, contextAdapter));
        };

        // The CSR subject comes from the params, and the same timeout and selection apply as for
        // key generation.
        keyStoreService.generateCsr(keyPair, subject, userAuthTimeout, authSelection, csrCallback, csrError);
    }

    // ---------------------------------------------------------
    // Step 4. Post CSR
    // ---------------------------------------------------------
    private void step4PostCsr(PKCS10CertificationRequest csr, JOSEObject params, OkHttpClient httpClient, String url, Success success) throws Exception {
        log.debug("step4PostCsr: " + url);
        // The attestation chain of the new key is posted with the CSR so the server can check the
        // key.
        List<byte[]> publicKeyAttestationChain = keyStoreService.loadAttestationChain();

        String content = buildPostCsr(params, csr, publicKeyAttestationChain);
        BindingPostResponse bindingPostResponse = step4PostRequestGetResponse(httpClient, url, content);

        // Logout runs before the binding is stored. Its I/O failures are swallowed, so they do not
        // prevent storing.
        step5CallLogout(httpClient, bindingPostResponse.getLogoutUrl());
        storeBinding(bindingPostResponse, success);
    }

    /**
     * A server error is turned into AttestationException only when its problem title contains
     * "AttestationServiceException". The detail text selects the Reason, and a missing detail
     * gives ERROR_ANYTHING. Other status errors and the redirect exceptions pass through
     * unchanged.
     */
    private BindingPostResponse step4PostRequestGetResponse(OkHttpClient httpClient, String url, String content) throws Exception {
        Request request = buildPostRequest(url, content);
        String bodyString;
        try {
            bodyString = getResponseBody(httpClient, request);
        } catch (HttpStatusException t) {
            if (t.getProblemDetails() == null
                    || t.getProblemDetails().getTitle() == null
                    || !t.getProblemDetails().getTitle().contains("AttestationServiceException")) {
                throw t;
            }
            String detail = t.getProblemDetails().getDetail();
            if (detail != null) {
                throw new AttestationException(AttestationException.Reason.findByString(detail), t);
            } else {
                throw new AttestationException(AttestationException.Reason.ERROR_ANYTHING, t);
            }
        }
        // The response body is parsed only after getResponseBody has confirmed a 2xx status and a
        // non-empty body.
        return BindingPostResponse.parse(bodyString);
    }

    /**
     * Stores the revocation token first, then the certificate in the key store. Success is
     * reported from the new certificate, so the caller sees what getBindingInformation would
     * return.
     */
    private void storeBinding(BindingPostResponse bindingPostResponse, Success success) throws Exception {
        revocationService.store(bindingPostResponse.getRevocationToken());
        X509CertificateHolder holder = new X509CertificateHolder(bindingPostResponse.getCertificate());
        keyStoreService.storeBinding(holder);

        // Logs the whole certificate in Base64 at debug level.
        String encodedCrt = Base64.encodeToString(holder.getEncoded(), Base64.NO_WRAP);
        log.debug("storeBinding: Stored " + encodedCrt);

        BindingInformation bindingInformation = createBindingInformation(holder);
        success.success(bindingInformation);
    }

    /**
     * Finishes a binding after an auth-handler round trip by posting an empty body instead of a
     * CSR. Storing and logout then follow the same path as step 4.
     */
    private void resumeBindingWithAuthHandlerResponse(OkHttpClient httpClient, String url, Success success) throws Exception {
        log.debug("resumeBindingWithAuthHandlerResponse: " + url);

        String currentAppId = appIdService.getCurrentAppId();
        String previousAppId = appIdService.getPreviousAppId();

        url = Uri.parse(url).buildUpon()
                .appendPath(currentAppId)
                .appendPath(previousAppId)
                .toString();

        // An empty string is still sent as an application/json POST and goes through the same
        // attestation error mapping.
        BindingPostResponse bindingPostResponse = step4PostRequestGetResponse(httpClient, url, "");
        step5CallLogout(httpClient, bindingPostResponse.getLogoutUrl());
        storeBinding(bindingPostResponse, success);
    }

    // ---------------------------------------------------------
    // Step 5. Call logout
    // ---------------------------------------------------------
    private void step5CallLogout(OkHttpClient httpClient, String url) {
        log.debug("step5CallLogout: " + url);

        // A response without a logout URL skips this step.
        if (url == null) {
            // no logout needed
            return;
        }

        try {
            // The response is closed without reading its body to release the connection. Only an
            // IOException or an invalid logout URL is ignored.
            Response response = httpClient.newCall(buildGetRequest(url)).execute();
            // Not-successful status codes are not checked, so logout only needs to get a response.
            if (response != null) {
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            // Exception ignored
        }
    }

    /**
     * Checks the subject first and the issuer second. Within each name, OU values are checked
     * before CN values, and the first match wins. OU matches "T" or "Q" exactly or by the
     * "T-"/"Q-" prefix, while CN matches only by prefix. Example: subject OU "T" with CN "Q-1"
     * gives T. Without a match anywhere, the result is P.
     */
    private BindingEnvironment extractEnvironment(X509CertificateHolder x509CertificateHolder) {
        List<X500Name> subjectAndIssuer = Arrays.asList(
                x509CertificateHolder.getSubject(),
                x509CertificateHolder.getIssuer());
        for (X500Name x500Name : subjectAndIssuer) {
            for (String ou : extractNameValue(x500Name, BCStyle.OU)) {
                if (ou.startsWith("T-") || ou.equals("T")) {
                    return BindingEnvironment.T;
                } else if (ou.startsWith("Q-") || ou.equals("Q")) {
                    return BindingEnvironment.Q;
                }
            }

            for (String cn : extractNameValue(x500Name, BCStyle.CN)) {
                if (cn.startsWith("T-")) {
                    return BindingEnvironment.T;
                } else if (cn.startsWith("Q-")) {
                    return BindingEnvironment.Q;
                }
            }
        }

        return BindingEnvironment.P;
    }
    /**
     * Collects every value of the given attribute type, including those inside multi-valued RDNs.
     * Backslashes from IETF escaping are removed, so an escaped "A\,B" comes back as "A,B".
     */
    private Iterable<String> extractNameValue(X500Name subject, ASN1ObjectIdentifier type) {
        RDN[] rdns = subject.getRDNs(type);
        List<String> result = new ArrayList<>(rdns.length);
        for (RDN rdn: rdns) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (type.equals(atv.getType())) {
                    result.add(IETFUtils.valueToString(atv.getValue()).replace("\\", ""));
                }
            }
        }
        return result;
    }

    private String buildPostCsr(JOSEObject params, PKCS10CertificationRequest csr, List<byte[]> chain)
            throws IOException, JSONException {
        // The device model, package, OS version and patch level are sent with the CSR as device
        // information.
        String model = contextAdapter.getDeviceFriendlyName();
        BindingDeviceInfo deviceInfo = new BindingDeviceInfo(
                "android",
                contextAdapter.getPackageName(),
                contextAdapter.getOsVersion(),
                contextAdapter.getPatchLevel(),
                model);

        // Echoes the step-1 params in compact serialized form and passes the previous App ID
        // before the current one.
        return new BindingPostRequest(params.serialize(), deviceInfo, csr, chain,
                appIdService.getPreviousAppId(), appIdService.getCurrentAppId())
                .toJsonObject()
                .toString();
    }

    /**
     * Classifies redirects in a fixed order: SAML markers, then the auth handler, then a redirect
     * to the same or a sibling resource. Any other redirect is not 2xx, so it falls through to the
     * status check and becomes HttpStatusException.
     */
    private String getResponseBody(OkHttpClient httpClient, Request request) throws Exception {
        log.debug("getResponseBody: " + request);

        try (Response response = httpClient.newCall(request).execute()) {
            String location = response.header("Location");
            if (response.isRedirect() && location != null) {
                if (isSamlAuthRequest(location)) {
                    throw new SamlAuthRequiredException(location);
                } else if (isAuthHandlerRequest(location, response.headers())) {
                    // Requires both an auth-handler-looking location and the X-authHandlerOp
                    // header set to "start".
                    throw new AuthRequiredException(location);
                } else if (/* redirect to the same resource or a sibling path */
                        request.url().equals(HttpUrl.parse(location)) ||
                        stripLastPathSegment(request.url().toString()).equals(stripLastPathSegment(location))) {
                    throw new RedirectForSuccessException(location);
                }
            }

            ResponseBody responseBody = response.body();
            // For error statuses, the body is parsed as problem details. If the JSON does not
            // parse, a plain HttpStatusException with just the code and URL is thrown instead.
            if (!response.isSuccessful()) {
                if (responseBody != null) {
                    String bodyString = responseBody.string();
                    log.error("HTTP status {} on URL {} with {}",
                            response.code(), request.url(), request.body());
                    try {
                        ProblemDetails problemDetails = ProblemDetails.parse(JSONObjectUtils.parse(bodyString));
                        throw new HttpStatusException(response.code(), request.url().toString(), problemDetails);
                    } catch (ParseException ignore) {
                        // ignore
                    }
                }
                log.error("HTTP status {} on URL {}", response.code(), request.url());
                throw new HttpStatusException(response.code(), request.url().toString());
            }
            // A contentLength of 0 is rejected. An unknown length (-1, for example with chunked
            // bodies) passes and is read in full.
            if (responseBody == null || responseBody.contentLength() == 0) {
                log.error("No valid response from URL {}", request.url());
                throw new IOException("No valid response");
            }
            return responseBody.string();
        }
    }

    private String stripLastPathSegment(String url) {
        final String[] segments = url.split("/");
        final StringBuilder sb = new StringBuilder(segments[0]);
        for (String segment : segments) {
            if (url.startsWith(segment)) {
                continue;
            }
            if (url.endsWith(segment)) {
                return sb.toString();
            }
            sb.append("/").append(segment);
        }
        return sb.toString();
    }

    private boolean isAuthHandlerRequest(String location, Headers headers) {
        // Either marker in the location qualifies, but only together with the "start" header.
        return (location.contains("authHandler") || location.contains("?token="))
                && Objects.equals(headers.get("X-authHandlerOp"), "start");
    }

    private boolean isSamlAuthRequest(String location) {
        // Matches on any of three substrings of the location, so this check runs before the
        // auth-handler check in getResponseBody.
        return location.contains("/SAML2/Redirect/") ||
                location.contains("SAMLRequest=") ||
                location.contains("auth/eds");
    }

    private Request buildGetRequest(String url) {
        // Asks for JSON, which the params, error and logout handling expect.
        return new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .get()
                .build();
    }

    private Request buildPostRequest(String url, String content) {
        // RequestBody.create with a charset in the media type encodes the content as UTF-8.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(content, mediaType);
        return new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .post(body)
                .build();
    }

    /**
     * Callback for binding success
     */
    public interface Success {
        /**
         * Called after a binding is stored and by destroyBinding and revokeBinding with the
         * information captured beforehand.
         */
        void success(BindingInformation bindingInformation);
    }

    /**
     * Callback, if no binding is present
     */
    public interface NoBinding {
        /**
         * Called when no certificate is stored and also when destroyBinding or revokeBinding fails
         * with any exception.
         */
        void noBinding();
    }
}
