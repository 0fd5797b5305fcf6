/*
 * Receives a signing-prompt outcome: an unlocked signature or a failure.
 */
package at.prilara.utils.biometrics;

import java.security.Signature;

public interface BiometricCompatCallback {
    void onAuthenticated(Signature signature);

    void onError(Throwable exception);
}
