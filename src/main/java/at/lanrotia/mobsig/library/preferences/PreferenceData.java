/*
 * Static accessors for persistent app settings and key-management state in Android
 * SharedPreferences, mostly one typed getter and setter pair per key constant. Every access goes
 * through getPreferences, which chooses between two preference files by ThemeUtil.isOegv, so the
 * same key holds separate values in each file. The AES key is kept only in encrypted form:
 * setAeskeySave encrypts it through AppData's user secret, and the getAeskeySave overloads decrypt
 * it with that secret or with a supplied app key via CryptoLoader. clear resets most flags and
 * strings and empties the stored AES key. Writes use apply, so they take effect in memory at once
 * and reach disk asynchronously.
 */
package at.lanrotia.mobsig.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import at.lanrotia.mobsig.library.util.CryptoLoader;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

/**
 * This class loads, stores and caches Preferences Data used by the app
 */
public class PreferenceData {
    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceData.class);

    /**
     * These are key names inside the preference file; renaming one leaves values already stored
     * under the old name unreadable through this class.
     */
    private static final String KEY_AES_KEY = "aeskey";
    private static final String KEY_KEYSTORE_INITIALIZED = "keystoreInitialized";
    private static final String KEY_APP_TOKEN = "appToken";
    private static final String KEY_SEED = "seed";
    private static final String KEY_FIRST_RUN = "firstRun";
    private static final String KEY_LAST_PHONE_NUMBER = "LastPhoneNumber";
    private static final String KEY_ITERATIONS = "iterations";
    private static final String KEY_AGB_ACCEPTED = "agbAccepted";
    private static final String KEY_PIN_SET = "isPinSet";
    private static final String KEY_MESSAGE_SIGNING_KEY_GENERATED = "messageSigningKeyGenerated";
    private static final String KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER = "messageSigningKeySend";
    private static final String KEY_SECOND_FACTOR_KEY_CSR = "secondFactorKeyCSR";
    private static final String KEY_SECOND_FACTOR_KEY_SEND_TO_SERVER = "secondFactorKeySend";

    private static final String KEY_SERVER = "server";
    private static final String KEY_API_KEY = "apiKey";
    private static final String KEY_PUSH_ID = "pushId";
    private static final String KEY_TEST_MODE = "testMode";
    private static final String KEY_FIREBASE_ID = "firebaseId";
    private static final String KEY_FIREBASE_UPDATE_REQUIRED = "firebaseUpdateRequired";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_EID_FLAG= "eidFlag";


    /**
     * Names two separate preference files. getPreferences picks one per call, so data written
     * under one choice is not visible under the other.
     */
    private static final String PREFERENCES_NAME = "preferences";
    private static final String PREFERENCES_NAME_OEGV = "mobsig_preferences";

    private PreferenceData() {
    }

    /**
     * deletes all keys and caches
     */
    public static void clear(final Context context) {
        // Sets first run back to true and resets the listed flags and strings. It then overwrites
        // the encrypted AES key with an empty string, so both getAeskeySave overloads return null
        // afterwards. Keys it does not touch, among them agbAccepted, keystoreInitialized, seed,
        // iterations, apiKey and testMode, keep their values.
        LOGGER.warn("DELETE ALL PREFERENCEDATA");

        //clear internal data
        PreferenceData.setFirstRun(context, true);
        PreferenceData.setPinSet(context, false);
        PreferenceData.setHasMessageSigningKey(context, false);
        PreferenceData.setHasMessageSigningKeySendToServer(context, false);
        PreferenceData.setSecondFactorSigningKeyCSR(context, "");

        PreferenceData.setAppToken(context, "");
        PreferenceData.setLastPhoneNumber(context, "");
        PreferenceData.setServer(context, "");
        PreferenceData.setActivated(context, false);
        PreferenceData.setPushId(context, "");
        PreferenceData.setFirebaseId(context, "");
        PreferenceData.setFirebaseUpdateRequired(context, false);
        PreferenceData.setEidFlag(context, false);

        //clear sharedPreferences
        PreferenceData.getPreferences(context).edit().putString(KEY_AES_KEY, "").apply();
    }

    /**
     * Each setter opens its own editor and calls apply, so separate setter calls are independent
     * writes rather than one transaction.
     */
    public static void setEidFlag(Context context, boolean activated) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_EID_FLAG, activated);
        edit.apply();
    }

    public static boolean hasEidFlag(Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_EID_FLAG, false);
    }

    public static void setActivated(Context context, boolean activated) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_ACTIVATED, activated);
        edit.apply();
    }

    public static boolean isActivated(Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_ACTIVATED, false);
    }

    /**
     * Can only set the flag to true; no method in this class sets it back to false.
     */
    public static void setAgbAccepted(Context context) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_AGB_ACCEPTED, true);
        edit.apply();
    }

    public static boolean hasAgbAccepted(Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_AGB_ACCEPTED, false);
    }


    /**
     * returns if the message signing key was generated
     */
    public static boolean hasMessageSigningKey(Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_MESSAGE_SIGNING_KEY_GENERATED, false);
    }


    /**
     * sets if the message signing key was generated
     */
    public static void setHasMessageSigningKey(Context context, boolean hasGenerated) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_MESSAGE_SIGNING_KEY_GENERATED, hasGenerated);
        edit.apply();
    }


    /**
     * returns if the message signing key was send to the server
     */
    public static boolean hasMessageSigningKeySendToServer(Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER, false);
    }


    /**
     * sets if the message signing key was send to the server
     */
    public static void setHasMessageSigningKeySendToServer(Context context, boolean hasBeenSend) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER, hasBeenSend);
        edit.apply();
    }

    /**
     * returns the CSR for the second factor certificate
     */
    public static String getSecondFactorSigningKeyCSR(Context context) {
        // Returns "" both when nothing was stored and after clear, so callers cannot tell these
        // cases apart.
        return PreferenceData.getPreferences(context).getString(KEY_SECOND_FACTOR_KEY_CSR, "");
    }


    /**
     * sets the CSR for the second factor certificate
     */
    public static void setSecondFactorSigningKeyCSR(Context context, String csr) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_SECOND_FACTOR_KEY_CSR, csr);
        edit.apply();
    }


    /**
     * returns if this is the first run of the app
     */
    public static boolean isFirstRun(final Context context) {
        // Defaults to true, so a fresh install, or a switch to the other preference file, reads as
        // a first run.
        return PreferenceData.getPreferences(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setFirstRun(final Context context, final boolean status) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_FIRST_RUN, status);
        edit.apply();
    }


    /**
     * generates a new salt
     */
    public static void initSalt(final Context context) {
        // Each call replaces any stored salt with 8 new random bytes from SecureRandom, saved as
        // standard Base64, so anything derived from the previous salt no longer matches.
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        byte[] seed = new byte[8];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(seed);

        String seedB64 = Base64.toBase64String(seed);
        edit.putString(KEY_SEED, seedB64);
        edit.apply();
    }


    /**
     * returns the salt that is a random value
     */
    public static byte[] getSalt(final Context context) {
        // Decoding errors are swallowed and leave salt null, so callers must handle a null result.
        byte[] salt = null;

        try {
            String s = PreferenceData.getPreferences(context).getString(KEY_SEED, "");
            salt = Base64.decode(s);
        } catch (Exception ex) {
        }

        return salt;
    }


    /**
     * writes the iterations to the preferences
     */
    public static void setIterations(Context context, int iterations) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_ITERATIONS, iterations);
        edit.apply();
    }


    /**
     * returns the saved iterations
     */
    public static int getIterations(Context context) {
        // Returns 25000 when no count has been stored.
        return PreferenceData.getPreferences(context).getInt(KEY_ITERATIONS, 25000);
    }


    /**
     * returns true is a user pin is already set
     */
    public static boolean isPinSet(Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_PIN_SET, false);
    }


    /**
     * sets if a user pin is set
     */
    public static void setPinSet(Context context, boolean isSet) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_PIN_SET, isSet);
        edit.apply();
    }

    /**
     * returns the app token
     */
    public static String getAppToken(final Context context) {
        return PreferenceData.getPreferences(context).getString(KEY_APP_TOKEN, "");
    }


    /**
     * saves the app token
     */
    public static void setAppToken(final Context context, final String token) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_APP_TOKEN, token);
        edit.apply();
    }


    /**
     * returns the stored AES key, decrypted by using the appKey
     */
    public static String getAeskeySave(final Context context, final byte[] appKey) {
        // Decrypts with the caller's appKey rather than the user secret held in AppData. Returns
        // null and logs an error when no key is stored.
        String decrypredKey = null;

        String encryptedKey = PreferenceData.getPreferences(context).getString(KEY_AES_KEY, "");
        if (null != encryptedKey && !encryptedKey.isEmpty()) {
            decrypredKey = CryptoLoader.decrypt(Base64.decode(encryptedKey), appKey, context);
        } else {
            LOGGER.error("Key is null or empty, can't decrypt");
        }

        return decrypredKey;
    }

    /**
     * returns the stored AES key, decrypted with the user secret
     */
    public static String getAeskeySave(final Context context) {
        // Uses AppData's user secret, so the result depends on setUserSecret having been given the
        // same secret the key was encrypted under.
        String decrypredKey = null;

        String encryptedKey = PreferenceData.getPreferences(context).getString(KEY_AES_KEY, "");
        if (null != encryptedKey && !encryptedKey.isEmpty()) {
            decrypredKey = AppData.getInstance().decrypt(context, encryptedKey);
        } else {
            LOGGER.debug("Key is null or empty");
        }

        return decrypredKey;
    }


    /**
     * saves the AES key.
     *
     * @param decryptedKey Base64 encoded unencrypted key
     * @param newKey       true = a new key was received from the server
     */
    public static boolean setAeskeySave(final Context context, final String decryptedKey, final boolean newKey) {
        // Returns true only when the key was encrypted and written. With newKey set, the currently
        // stored key is decrypted first, and if it equals the new one nothing is written. For
        // example, a server sending the same key twice with newKey true leaves the stored value as
        // it was and yields false.
        boolean successs = false;

        //check for old key
        boolean sameKeyFromServer = false;
        try {
            // Any failure while reading or comparing the old key leaves sameKeyFromServer false
            // and lets the write go ahead.
            if (newKey) {
                String savedKey = PreferenceData.getAeskeySave(context);
                if (null != savedKey) {
                    sameKeyFromServer = decryptedKey.equals(savedKey);
                }
            }
        } catch (Exception ex) {
            //ignored
        }


        if (newKey && sameKeyFromServer) {
            LOGGER.error("Received the same key from server. New activation required");
        } else {

            // The stored ciphertext is tied to whatever user secret AppData holds at this moment.
            String encryptedKey = AppData.getInstance().encrypt(context, decryptedKey);

            // A null or empty ciphertext counts as failure and leaves the previously stored key in
            // place.
            if (null != encryptedKey && !encryptedKey.isEmpty()) {
                SharedPreferences prefs = PreferenceData.getPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(KEY_AES_KEY, encryptedKey);
                edit.apply();
                successs = true;
                PreferenceData.logReceivedKeyWithId(decryptedKey);
            } else {
                LOGGER.error("FATAL ERROR - Can't encrypt key");
            }
        }

        return successs;
    }


    /**
     * Logs a SHA-256 digest of the decoded key bytes as an identifier in place of the key itself.
     * Any decoding or digest error falls back to a plain log line.
     */
    private static void logReceivedKeyWithId(final String decryptedKey) {
        try {
            Base64.decode(decryptedKey);

            byte[] keyBytes = Base64.decode(decryptedKey);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(keyBytes);
            byte[] digest = md.digest();
            // %064x pads the positive BigInteger to 64 hex digits, so leading zero bytes of the
            // 32-byte digest still show; a digest starting 0x00 0x1f prints as 001f followed by
            // the rest.
            String hex = String.format("%064x", new BigInteger(1, digest));
            LOGGER.debug("Stored new key with id " + hex);
        } catch (Exception ex) {
            LOGGER.debug("Unable to get Key ID");
            LOGGER.debug("Stored new key");
        }
    }


    /**
     * sets that the keystore was initialized
     */
    public static void setKeystoreInitialized(final Context context) {
        // Only records the flag; nothing else is written here.
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_KEYSTORE_INITIALIZED, true);
        edit.apply();
    }


    /**
     * unsets the initialization of the keystore
     */
    public static void setKeystoreUninitialized(final Context context) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_KEYSTORE_INITIALIZED, false);
        edit.apply();
    }


    public static boolean isKeystoreInitialized(Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_KEYSTORE_INITIALIZED, false);
    }


    /**
     * returns the shared preferences
     */
    private static SharedPreferences getPreferences(final Context context) {
        // Runs on every access, so if ThemeUtil.isOegv changes between calls, later reads and
        // writes use the other file. MODE_PRIVATE limits the file to this app.
        if (ThemeUtil.isOegv(context)) {
            return context.getSharedPreferences(PREFERENCES_NAME_OEGV, Context.MODE_PRIVATE);
        }

        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }


    /**
     * returns the last phone number that was used to send a TAN.
     */
    public static String getLastPhoneNumber(final Context context) {
        return PreferenceData.getPreferences(context).getString(KEY_LAST_PHONE_NUMBER, "");
    }


    /**
     * sets the last phone number that was used to send a new TAN
     */
    public static void setLastPhoneNumber(final Context context, final String number) {
        PreferenceData.setKey(context, KEY_LAST_PHONE_NUMBER, number);
    }


    /**
     * returns the current selected server URL
     */
    public static String getServer(final Context context) {
        // Returns "" when no server has been stored or after clear.
        return PreferenceData.getPreferences(context).getString(KEY_SERVER, "");
    }


    /**
     * sets the selected server URL
     */
    public static void setServer(final Context context, final String server) {
        // String setters below delegate to the private setKey helper, which writes the same way as
        // the inline setters above.
        PreferenceData.setKey(context, KEY_SERVER, server);
    }


    /**
     * returns the apiKey
     */
    public static String getApiKey(final Context context) {
        return PreferenceData.getPreferences(context).getString(KEY_API_KEY, "");
    }


    /**
     * sets the apiKey
     */
    public static void setApiKey(final Context context, final String apiKey) {
        PreferenceData.setKey(context, KEY_API_KEY, apiKey);
    }


    /**
     * return the push id.
     */
    public static String getPushId(final Context context) {
        return PreferenceData.getPreferences(context).getString(KEY_PUSH_ID, "");
    }


    /**
     * sets the push ID.
     */
    public static void setPushId(final Context context, final String pushId) {
        PreferenceData.setKey(context, KEY_PUSH_ID, pushId);
    }

    public static String getFirebaseId(final Context context) {
        return PreferenceData.getPreferences(context).getString(KEY_FIREBASE_ID, "");
    }

    public static void setFirebaseId(final Context context, final String firebaseId) {
        PreferenceData.setKey(context, KEY_FIREBASE_ID, firebaseId);
    }

    public static boolean getFirebaseUpdateRequired(final Context context) {
        return PreferenceData.getPreferences(context).getBoolean(KEY_FIREBASE_UPDATE_REQUIRED, false);
    }

    public static void setFirebaseUpdateRequired(final Context context, boolean firebaseUpdateRequired){
        // The boolean argument selects the boolean setKey overload, so the value is stored with
        // putBoolean and matches the getBoolean read above.
        PreferenceData.setKey(context, KEY_FIREBASE_UPDATE_REQUIRED, firebaseUpdateRequired);
    }

    /**
     * sets a key
     */
    private static void setKey(final Context context, final String key, final String value) {
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }


    /**
     * sets a boolean key
     */
    private static void setKey(final Context context, final String key, final boolean value) {
        // Java picks this overload by the static type of value, which keeps every boolean key
        // written with putBoolean; reading such a key with getString would throw a
        // ClassCastException.
        SharedPreferences prefs = PreferenceData.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * returns the stored test mode value
     */
    public static boolean getTestMode(final Context context) {
        // Defaults to false when the key was never written.
        return PreferenceData.getPreferences(context).getBoolean(KEY_TEST_MODE, false);
    }


    /**
     * sets the test mode
     */
    public static void setTestMode(final Context context, final boolean test) {
        PreferenceData.setKey(context, KEY_TEST_MODE, test);
    }
}
