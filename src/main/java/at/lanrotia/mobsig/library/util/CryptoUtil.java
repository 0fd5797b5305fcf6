package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.DHBasicAgreement;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

/**
 * Random values and the Diffie-Hellman key agreement of the registration.
 */
public final class CryptoUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoUtil.class);

    /**
     * 96 bit, the recommended IV size for AES-GCM (see AESUtil).
     */
    public static final int IV_LENGTH = 12;

    /**
     * 128 bit of randomness, sent as 32 lower-case hex characters.
     */
    public static final int NONCE_LENGTH = 16;

    private static final String SHA_256 = "SHA-256";

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    /**
     * A fresh random IV for one AES-GCM encryption.
     */
    public static byte[] getRandomIV() {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        return iv;
    }

    /**
     * A fresh random request nonce. Hex only, so it can be appended to a form body as it is; the
     * server echoes it in the nonce element of the signed reply.
     */
    public static String generateNonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return Hex.toHexString(nonce);
    }

    /**
     * Second half of the registration key agreement (finite field Diffie-Hellman).
     *
     * <p>Registration step 0 returns the group (P, G) and the server public key PubKeyA = G^a mod
     * P, each as Base64 of the unsigned big-endian number. This method draws the private value b,
     * and returns</p>
     * <ul>
     * <li>the public key PubKeyB = G^b mod P, Base64 of the unsigned big-endian number, sent in
     * step 1, and</li>
     * <li>the shared key SHA-256(Z), where Z = PubKeyA^b mod P as unsigned big-endian number
     * left-padded with zeros to the byte length of P: a 256 bit AES key for the AES-GCM
     * encryption of EncInitDataA / EncInitDataB.</li>
     * </ul>
     *
     * @param data the parsed step 0 reply
     * @return the key pair data, or null if the reply holds no usable group or public key
     */
    public static DHData doKeyAgreement(InitialRegistrationData data) {
        if (data == null) {
            LOGGER.error("doKeyAgreement: no registration data");
            return null;
        }
        try {
            BigInteger p = decodeNumber(data.getP());
            BigInteger g = decodeNumber(data.getG());
            BigInteger pubKeyA = decodeNumber(data.getPubKeyA());
            if (p == null || g == null || pubKeyA == null) {
                LOGGER.error("doKeyAgreement: G, P or PubKeyA missing");
                return null;
            }

            DHParameters params = new DHParameters(p, g);
            DHKeyPairGenerator generator = new DHKeyPairGenerator();
            generator.init(new DHKeyGenerationParameters(RANDOM, params));
            AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

            DHBasicAgreement agreement = new DHBasicAgreement();
            agreement.init(keyPair.getPrivate());
            BigInteger z = agreement.calculateAgreement(new DHPublicKeyParameters(pubKeyA, params));

            int pLength = (p.bitLength() + 7) / 8;
            byte[] zBytes = BigIntegers.asUnsignedByteArray(pLength, z);
            MessageDigest sha256 = MessageDigest.getInstance(SHA_256);
            byte[] sharedKey = sha256.digest(zBytes);

            BigInteger pubKeyB = ((DHPublicKeyParameters) keyPair.getPublic()).getY();
            String pubKeyBB64 = Base64.toBase64String(BigIntegers.asUnsignedByteArray(pubKeyB));

            return new DHData(new KeyParameter(sharedKey), pubKeyBB64);
        } catch (Exception e) {
            LOGGER.error("exception in key agreement", e);
            return null;
        }
    }

    /**
     * Base64 of an unsigned big-endian number; a leading zero byte is allowed.
     */
    private static BigInteger decodeNumber(String b64) {
        if (b64 == null || b64.trim().isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.decode(b64.trim());
        if (bytes.length == 0) {
            return null;
        }
        return new BigInteger(1, bytes);
    }
}
