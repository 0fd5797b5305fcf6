/*
 * Process-wide in-memory holder, reached through getInstance, for session state: session id, TAN
 * list, activation code with its expiry time, and the user secret. The user secret serves both as
 * the authentication state read by isUnauthenticated and as the key that encrypt and decrypt pass
 * to CryptoLoader. PreferenceData relies on those two methods for its stored AES key.
 */
package at.lanrotia.mobsig.library.preferences;

import android.content.Context;

import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.util.CryptoLoader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

/**
 * This class stores data for the app
 */
public class AppData {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppData.class);

    private String sessionId = "";
    private final List<TANData> tanData = new ArrayList<>();
    private String activationCode = null;
    /**
     * Holds an absolute expiry in epoch milliseconds, and is 0 after construction or clear.
     */
    private long activationCodeValidity = 0L;
    private byte[] userSecret = null;

    private AppData() {
    }

    /**
     * deletes all stored values
     */
    public void clear() {
        // Resets session and activation state but keeps userSecret, so authentication survives
        // this call until deleteUserSecret runs.
        LOGGER.warn("CLEAR AppData");
        this.sessionId = "";
        this.tanData.clear();
        this.activationCodeValidity = 0;
        this.activationCode = null;
    }

    /**
     * The holder class is loaded on the first call, which creates the single instance lazily, and
     * class initialization guarantees it is built once.
     */
    public static AppData getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * returns the cached activation code
     */
    public String getActivationCode() {
        return this.activationCode;
    }


    /**
     * saves the activation code.
     */
    public void setActivationCode(final String activationCode) {
        this.activationCode = activationCode;
    }


    /**
     * sets the expiry time (in milliseconds) from the given validity
     *
     * @param validityInSeconds
     */
    public void setActivationCodeValidity(int validityInSeconds) {
        // The long multiplier keeps the product from overflowing int; for example, 300 seconds at
        // current time t gives t + 300000.
        this.activationCodeValidity = System.currentTimeMillis() + (validityInSeconds * 1000L);
    }


    /**
     * returns the expiry time of the activation code in milliseconds
     */
    public long getActivationCodeValidity() {
        return this.activationCodeValidity;
    }


    /**
     * returns the TanData List
     */
    public List<TANData> getTanData() {
        // Returns the internal list itself, so changes made by the caller affect this instance.
        return this.tanData;
    }


    /**
     * Setzt die TanData Liste; ist tanData = null wird die Liste geleert
     */
    public void setTanData(final List<TANData> tanData) {
        // Copies the elements into the existing list rather than keeping the caller's list; null
        // just empties it.
        this.tanData.clear();
        if (null != tanData) {
            this.tanData.addAll(tanData);
        }
    }

    public boolean isUnauthenticated() {
        // Both a null secret and a zero-length secret count as unauthenticated.
        boolean isUnAuth = null == userSecret || userSecret.length <= 0;
        LOGGER.debug("isUnauthenticated=" + isUnAuth);
        return isUnAuth;
    }

    public void deleteUserSecret() {
        LOGGER.warn("deleteUserSecret");
        userSecret = null;
    }

    public String encrypt(final Context context, final String decryptedKey) {
        // The argument is Base64 text; it is decoded to bytes and then encrypted with the current
        // user secret.
        return CryptoLoader.encrypt(Base64.decode(decryptedKey), userSecret, context);
    }

    public String decrypt(final Context context, final String encryptedKey) {
        return CryptoLoader.decrypt(Base64.decode(encryptedKey), userSecret, context);
    }

    public void setUserSecret(byte[] userSecret) {
        // Only logs for a null or empty secret; the value is stored anyway, so this has the same
        // effect on isUnauthenticated as deleteUserSecret.
        if (null == userSecret || 0 >= userSecret.length) {
            LOGGER.warn("setUserSecret = null - that's deleteUserSecret");
        }
        this.userSecret = userSecret;
    }


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }


    private static final class InstanceHolder {
        static final AppData INSTANCE = new AppData();
    }

}
