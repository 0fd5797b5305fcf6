package at.lanrotia.mobsig.library.util;

import android.content.Context;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Base64;

/**
 * Encryption of values kept in the local storage (the AES key of the server session).
 *
 * <p>Format of an encrypted value (Base64): IV (12 bytes) | AES-GCM ciphertext with 128 bit tag,
 * under the AES-256 key SHA-256(key), key being the caller's secret (null counts as empty).</p>
 *
 * <p>decrypt returns the plain bytes Base64 encoded, the inverse of the Base64 decoding the
 * callers apply before encrypt. Both methods return null when AES-GCM fails.</p>
 */
public final class CryptoLoader {

    private CryptoLoader() {
    }

    /**
     * @param data    plain bytes
     * @param key     caller secret, may be null
     * @param context the Android context
     * @return Base64 of the encrypted value, or null on error
     */
    public static String encrypt(byte[] data, byte[] key, Context context) {
        byte[] iv = CryptoUtil.getRandomIV();
        byte[] cipher = AESUtil.encryptAES(data, deriveKey(key), iv);
        return cipher == null ? null : Base64.toBase64String(Arrays.concatenate(iv, cipher));
    }

    /**
     * @param data    the encrypted value (Base64 decoded)
     * @param key     caller secret, must be the one used for encrypt
     * @param context the Android context
     * @return Base64 of the plain bytes, or null if the value cannot be decrypted (wrong key,
     * altered data)
     */
    public static String decrypt(byte[] data, byte[] key, Context context) {
        byte[] iv = Arrays.copyOfRange(data, 0, CryptoUtil.IV_LENGTH);
        byte[] plain = AESUtil.decryptAES(Arrays.copyOfRange(data, CryptoUtil.IV_LENGTH, data.length), deriveKey(key), iv);
        // AESUtil has logged a failed tag check
        return plain == null ? null : Base64.toBase64String(plain);
    }

    private static byte[] deriveKey(byte[] key) {
        SHA256Digest sha256 = new SHA256Digest();
        if (key != null) {
            sha256.update(key, 0, key.length);
        }
        byte[] out = new byte[sha256.getDigestSize()];
        sha256.doFinal(out, 0);
        return out;
    }
}
