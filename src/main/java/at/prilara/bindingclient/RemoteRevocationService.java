/*
 * Revokes the current app's binding using a signed revocation JWT kept in RevocationTokenStorage.
 * revokeBinding takes the token out of storage and verifies its signature under the "revocation"
 * name before reading claims. It then POSTs the current app id and a reason code to the token's
 * "url" claim, with the raw token as Bearer authorization. getBindingServiceUrl reads the same
 * token without removing it and reports its issuer. Both methods log failures instead of throwing
 * them.
 */
package at.prilara.bindingclient;

import at.prilara.common.AppIdService;
import at.prilara.common.exception.internal.SignatureVerificationException;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;

import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRevocationService implements RevocationService {
    private static final Logger log = LoggerFactory.getLogger(RemoteRevocationService.class);

    private final AppIdService appIdService;
    private final HttpClientBuilder httpClientBuilder;
    private final JwtSignatureVerifier jwtSignatureVerifier;
    private final RevocationTokenStorage revocationTokenStorage;

    @Override
    public void store(String token) {
        revocationTokenStorage.store(token);
    }

    @Override
    public void revokeBinding(boolean revokeVda) {
        try {
            // The token is removed before parsing, verification or sending. Whatever the outcome,
            // a later call finds no token until store is called again.
            String token = revocationTokenStorage.loadAndRemoveToken();
            if (token == null) {
                log.debug("revokeBinding: No token stored");
                return;
            }

            // A malformed token throws ParseException here, which the general catch below logs.
            SignedJWT revocationToken = SignedJWT.parse(token);
            jwtSignatureVerifier.verify("revocation", revocationToken);

            // getStringClaim returns null when the claim is missing. Building the request then
            // fails, and the catch-all logs it.
            String revocationServiceUrl = revocationToken.getJWTClaimsSet().getStringClaim("url");
            RequestBody requestBody = buildRequestBody(revokeVda);

            Request request = buildRequest(token, revocationServiceUrl, requestBody);
            log.debug("revokeBinding: Request: " + request);
            OkHttpClient client = httpClientBuilder.getBuilder().build();
            try (Response response = client.newCall(request).execute()) {
                // The HTTP status is only logged, not acted on. try-with-resources closes the
                // response either way.
                if (!response.isSuccessful()) {
                    log.debug("revokeBinding: Not successful: " + response.code());
                }
                log.debug("revokeBinding: Success " + response);
            }
        } catch (SignatureVerificationException e) {
            log.error("revokeBinding: Signature verification failed", e);
        } catch (Exception e) {
            log.error("revokeBinding: Error", e);
        }
    }

    @Override
    public String getBindingServiceUrl() {
        String token = revocationTokenStorage.loadToken();
        if (token == null) {
            log.debug("revokeBinding: No token stored");
            return null;
        } else {
            try {
                SignedJWT revocationToken = SignedJWT.parse(token);
                jwtSignatureVerifier.verify("revocation", revocationToken);
                // "iss" is preferred and "url" is the fallback. If neither claim exists, null is
                // returned.
                String bindingServiceUrl = revocationToken.getJWTClaimsSet().getStringClaim("iss");
                if (bindingServiceUrl != null) {
                    return bindingServiceUrl;
                } else {
                    return revocationToken.getJWTClaimsSet().getStringClaim("url");
                }
            } catch (ParseException | SignatureVerificationException e) {
                log.warn("getBindingServiceUrl: Error", e);
                return null;
            }
        }
    }

    private Request buildRequest(String token, String serviceUrl, RequestBody requestBody) {
        return new Request.Builder()
                .url(serviceUrl)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .post(requestBody)
                .build();
    }

    private RequestBody buildRequestBody(boolean revokeVda) throws JSONException {
        // For example, revokeVda=false with app id "a1" produces {"appIdList":["a1"],"reason":9};
        // true gives reason 2.
        int revokeReason = revokeVda ? 2 : 9;
        JSONObject requestJson = new JSONObject()
                .put("appIdList", new JSONArray().put(appIdService.getCurrentAppId()))
                .put("reason", revokeReason);
        String postContent = requestJson.toString();
        // Uses the OkHttp RequestBody.create(String, MediaType) form, sending the JSON encoded as
        // UTF-8.
        return RequestBody.create(postContent, MediaType.parse("application/json; charset=utf-8"));
    }

    public RemoteRevocationService(
            AppIdService appIdService,
            HttpClientBuilder httpClientBuilder,
            JwtSignatureVerifier jwtSignatureVerifier,
            RevocationTokenStorage revocationTokenStorage
    ) {
        this.appIdService = appIdService;
        this.httpClientBuilder = httpClientBuilder;
        this.jwtSignatureVerifier = jwtSignatureVerifier;
        this.revocationTokenStorage = revocationTokenStorage;
    }
}
