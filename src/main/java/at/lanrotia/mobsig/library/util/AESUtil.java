/*
 * Static AES helpers built on spongycastle: each public method makes a new cipher, runs it through
 * one of the two cipherData overloads, and turns an InvalidCipherTextException into a logged error
 * and a null result. The three-argument methods use AES-GCM with a caller-supplied IV, so
 * ciphertexts carry an authentication tag. The two-argument methods use the bare AES block engine
 * with no mode or padding. The String overloads Base64-decode their inputs, decrypt with GCM and
 * decode the plaintext as UTF-8.
 */
package at.lanrotia.mobsig.library.util;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.encoders.Base64;

public class AESUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AESUtil.class);

    private AESUtil() {
    }

    /**
     * The buffer is sized by getOutputSize, so GCM encryption yields input length plus the 16-byte
     * tag (20 bytes in, 36 out) and decryption yields input length minus 16. On decryption doFinal
     * verifies the tag and throws InvalidCipherTextException on a mismatch or a wrong key.
     */
    private static byte[] cipherData(GCMBlockCipher cipher, byte[] dataUnpadded) throws InvalidCipherTextException {
        int minSize = cipher.getOutputSize(dataUnpadded.length);
        byte[] outBuf = new byte[minSize];

        int outLength = cipher.processBytes(dataUnpadded, 0, dataUnpadded.length, outBuf, 0);
        cipher.doFinal(outBuf, outLength);

        return outBuf;
    }

    private static byte[] decrypt(byte[] cipher, byte[] key, byte[] iv) throws InvalidCipherTextException {
        GCMBlockCipher aes = new GCMBlockCipher(new AESEngine());
        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
        aes.init(false, ivAndKey);

        return cipherData(aes, cipher);
    }

    private static byte[] encrypt(byte[] plain, byte[] key, byte[] iv) throws InvalidCipherTextException {
        GCMBlockCipher aes = new GCMBlockCipher(new AESEngine());
        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
        aes.init(true, ivAndKey);

        return cipherData(aes, plain);
    }

    public static byte[] decryptAES(byte[] data, byte[] key, byte[] iv) {
        byte[] toReturn = null;
        try {
            toReturn = decrypt(data, key, iv);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while decrypting ", e);
        }
        return toReturn;
    }

    /**
     * Key and data are Base64 here but the IV is raw bytes. trim() removes every leading and
     * trailing character up to U+0020, so whitespace or control bytes at the ends of the plaintext
     * are lost.
     */
    public static String decryptAES(String b64Data, String b64key, byte[] iv) {
        byte[] aesKey = Base64.decode(b64key);
        byte[] data = Base64.decode(b64Data);

        byte[] ba = decryptAES(data, aesKey, iv);
        if (ba == null) {
            return null;
        }
        return new String(ba, Charset.forName("UTF-8")).trim();
    }

    /**
     * Same as the previous overload, except the IV is Base64-decoded as well.
     */
    public static String decryptAES(String b64Data, String b64key, String ivB64) {
        byte[] aesKey = Base64.decode(b64key);
        byte[] data = Base64.decode(b64Data);
        byte[] iv = Base64.decode(ivB64);

        byte[] ba = decryptAES(data, aesKey, iv);
        if (ba == null) {
            return null;
        }
        return new String(ba, Charset.forName("UTF-8")).trim();
    }

    public static byte[] encryptAES(byte[] data, byte[] key, byte[] iv) {
        byte[] toReturn = null;
        try {
            toReturn = encrypt(data, key, iv);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
        }
        return toReturn;
    }

    /**
     * Each 16-byte block is encrypted on its own, so the plaintext length must be a multiple of
     * 16. Otherwise doFinal throws DataLengthException, which is logged and yields null: 32 bytes
     * in give 32 out, 20 bytes in give null.
     */
    public static byte[] encryptAES(byte[] plain, byte[] key) {
        byte[] toReturn = null;
        try {
            BufferedBlockCipher aes = new BufferedBlockCipher(new AESEngine());
            CipherParameters parameters = new KeyParameter(key);
            aes.init(true, parameters);
            toReturn = cipherData(aes, plain);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
        } catch (DataLengthException e) {
            LOGGER.error("exception while encrypting ", e);
        }
        return toReturn;
    }

    /**
     * Reverses the two-argument encryptAES block by block with the same key. Only
     * InvalidCipherTextException is caught here, so a DataLengthException from input that is not a
     * multiple of 16 bytes reaches the caller.
     */
    public static byte[] decryptAES(byte[] cipherText, byte[] key) {
        byte[] toReturn = null;
        try {
            BufferedBlockCipher aes = new BufferedBlockCipher(new AESEngine());
            CipherParameters parameters = new KeyParameter(key);
            aes.init(false, parameters);
            toReturn = cipherData(aes, cipherText);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while decrypting ", e);
        }
        return toReturn;
    }

    /**
     * With no padding the output size equals the input length, and doFinal only checks that no
     * partial block is left over.
     */
    private static byte[] cipherData(BufferedBlockCipher cipher, byte[] dataUnpadded) throws InvalidCipherTextException {
        int minSize = cipher.getOutputSize(dataUnpadded.length);
        byte[] outBuf = new byte[minSize];

        int outLength = cipher.processBytes(dataUnpadded, 0, dataUnpadded.length, outBuf, 0);
        cipher.doFinal(outBuf, outLength);

        return outBuf;
    }
}
