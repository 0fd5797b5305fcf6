package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Base64;

/**
 * Encryption of values kept in the local storage (the AES key of the server session).
 *
 * <p>Format of an encrypted value (Base64): FORMAT_VERSION (1 byte) | IV (12 bytes) | AES-GCM
 * ciphertext with 128 bit tag. The AES-256 key is HMAC-SHA256(installation secret, KDF_LABEL |
 * key), where the installation secret is 32 random bytes created on first use and kept in the
 * app-private preferences, and key is the caller's secret (may be null or empty, then only the
 * installation secret is used). The stored value can thus only be read inside this installation,
 * and only with the same caller secret.</p>
 *
 * <p>decrypt returns the plain bytes Base64 encoded, the inverse of the Base64 decoding the
 * callers apply before encrypt. Both methods return null on any failure.</p>
 */
public final class CryptoLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoLoader.class);

    private static final String PREFERENCES_NAME = "at.lanrotia.mobsig.library.cryptoloader";
    private static final String KEY_INSTALLATION_SECRET = "installationSecret";
    private static final int INSTALLATION_SECRET_LENGTH = 32;
    private static final byte FORMAT_VERSION = 1;
    private static final byte[] KDF_LABEL = "mobsig-local-storage-v1".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    private CryptoLoader() {
    }

    /**
     * @param data    plain bytes
     * @param key     caller secret, may be null
     * @param context the Android context
     * @return Base64 of the encrypted value, or null on error
     */
    public static String encrypt(byte[] data, byte[] key, Context context) {
        if (data == null || context == null) {
            LOGGER.error("encrypt: no data or no context");
            return null;
        }
        try {
            byte[] storageKey = deriveKey(key, context);
            byte[] iv = CryptoUtil.getRandomIV();
            byte[] cipher = AESUtil.encryptAES(data, storageKey, iv);
            if (cipher == null) {
                return null;
            }
            byte[] out = new byte[1 + iv.length + cipher.length];
            out[0] = FORMAT_VERSION;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(cipher, 0, out, 1 + iv.length, cipher.length);
            return Base64.toBase64String(out);
        } catch (Exception e) {
            LOGGER.error("exception while encrypting", e);
            return null;
        }
    }

    /**
     * @param data    the encrypted value (Base64 decoded)
     * @param key     caller secret, must be the one used for encrypt
     * @param context the Android context
     * @return Base64 of the plain bytes, or null if the value cannot be decrypted (wrong key,
     * altered data, other installation)
     */
    public static String decrypt(byte[] data, byte[] key, Context context) {
        if (data == null || context == null) {
            LOGGER.error("decrypt: no data or no context");
            return null;
        }
        int ivLength = CryptoUtil.IV_LENGTH;
        if (data.length <= 1 + ivLength || data[0] != FORMAT_VERSION) {
            LOGGER.error("decrypt: unknown format");
            return null;
        }
        try {
            byte[] storageKey = deriveKey(key, context);
            byte[] iv = Arrays.copyOfRange(data, 1, 1 + ivLength);
            byte[] cipher = Arrays.copyOfRange(data, 1 + ivLength, data.length);
            byte[] plain = AESUtil.decryptAES(cipher, storageKey, iv);
            if (plain == null) {
                // AESUtil has logged the failed tag check
                return null;
            }
            return Base64.toBase64String(plain);
        } catch (Exception e) {
            LOGGER.error("exception while decrypting", e);
            return null;
        }
    }

    private static byte[] deriveKey(byte[] key, Context context) {
        byte[] secret = getInstallationSecret(context);
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(new KeyParameter(secret));
        hmac.update(KDF_LABEL, 0, KDF_LABEL.length);
        if (key != null && key.length > 0) {
            hmac.update(key, 0, key.length);
        }
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return out;
    }

    /**
     * Created once per installation; removed together with the app data.
     */
    private static byte[] getInstallationSecret(Context context) {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getApplicationContext() != null
                    ? context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_INSTALLATION_SECRET, null);
            if (stored != null) {
                byte[] secret = Base64.decode(stored);
                if (secret.length == INSTALLATION_SECRET_LENGTH) {
                    return secret;
                }
                LOGGER.error("stored installation secret is invalid, creating a new one");
            }
            byte[] secret = new byte[INSTALLATION_SECRET_LENGTH];
            RANDOM.nextBytes(secret);
            // commit, not apply: the secret must be on disk before anything is encrypted with it
            if (!prefs.edit().putString(KEY_INSTALLATION_SECRET, Base64.toBase64String(secret)).commit()) {
                throw new IllegalStateException("installation secret could not be stored");
            }
            return secret;
        }
    }
}
