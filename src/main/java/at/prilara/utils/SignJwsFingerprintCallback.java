/*
 * Completes a pending JWS signature once biometric authentication succeeds. The authenticated
 * Signature and the JWS algorithm are wrapped in a FingerprintCallbackJwsSigner, the stored JWS
 * object is signed in place, and that same object is passed to the success callback. Failures from
 * signing or from authentication reach the error callback unwrapped.
 */
package at.prilara.utils;

import at.prilara.utils.biometrics.BiometricCompatCallback;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SignJwsFingerprintCallback implements BiometricCompatCallback {
    private static final Logger log = LoggerFactory.getLogger(SignJwsFingerprintCallback.class);

    private final KeyStoreService.SignJwsCallback callback;
    private final JWSObject jwsObject;
    private final JWSAlgorithm jwsAlgorithm;
    private final KeyStoreService.CallbackError error;

    SignJwsFingerprintCallback(JWSObject jwsObject, JWSAlgorithm jwsAlgorithm, KeyStoreService.SignJwsCallback callback, KeyStoreService.CallbackError error){
        this.callback = callback;
        this.jwsObject = jwsObject;
        this.jwsAlgorithm = jwsAlgorithm;
        this.error = error;
    }

    @Override
    public void onAuthenticated(Signature signature) {
        try {
            log.info("onAuthenticated: " + signature);
            // JWSObject.sign changes the object's own state, so each instance can be signed once;
            // a second attempt throws and is sent to the error callback.
            jwsObject.sign(new FingerprintCallbackJwsSigner(signature, jwsAlgorithm));
            callback.success(jwsObject);
        } catch (Throwable e) {
            log.error("onAuthenticated: error", e);
            error.error(e);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        error.error(throwable);
    }


}
