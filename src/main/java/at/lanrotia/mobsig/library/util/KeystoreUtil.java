/*
 * Static helpers that manage key pairs in the Android Keystore under fixed aliases: creating keys
 * (replacing any entry already under the alias), checking whether keys exist and are
 * hardware-backed, signing, RSA encryption and decryption, and exporting a PEM certificate signing
 * request. Every operation gets and loads a fresh AndroidKeyStore instance, so the class keeps no
 * keystore state between calls. Most public methods catch exceptions, log them and return null or
 * false. generateKeyPair and its wrapper generateSecondFactorKeypair instead throw
 * KeyStoreServiceException. Test mode, read from PreferenceData at generation time, drops the
 * user-authentication or encryption-required setting from the spec. Encryption uses the public key
 * from the alias's certificate and decryption uses its private key, with PKCS#1 padding by
 * default.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.UserPreferences;
import at.lanrotia.mobsig.library.used.KeyStoreServiceException;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

public class KeystoreUtil
{
	/**
	 * Algorithm names as Key.getAlgorithm() reports them; getKeyType, sign and generateKeyPair
	 * accept only these two.
	 */
	private static final String ALGORITHM_EC = "EC";
	private static final String ALGORITHM_RSA = "RSA";

	private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreUtil.class);

	public static final String RSA_ECB_PKCS1PADDING = "RSA/ECB/PKCS1Padding";

	// RSA encryption cipher with OAEP (SHA-1 variant)
	public static final String RSA_OEAP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

	// RSA encryption cipher with OAEP (SHA256 variant)
	public static final String RSA_OEAP_256 = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	/**
	 * Keystore aliases used by the helpers below; clear deletes each of these together with
	 * TEST_KEY.
	 */
	public static final String SECOND_FACTOR_KEY = "SecondFactorKey";
	public static final String MESSAGE_SIGNING_KEY = "MessageSigningKey";
	public static final String JSON_SIGNATURE_KEY = "JsonSignatureKey";
	public static final String JSON_ENCRYPTION_KEY = "JsonEncryptionKey";
	/**
	 * PEM type label; PemWriter places it in the BEGIN and END lines, so the output starts with
	 * "-----BEGIN CERTIFICATE REQUEST-----".
	 */
	public static final String CSR_HEADER = "CERTIFICATE REQUEST";

	/**
	 * Temporary alias for the self-tests TestRSAEncryption and hasSecureHardware, which delete it
	 * again after use.
	 */
	public static final String TEST_KEY = "TestKey";

	public static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final int ALL_PURPOSES = 1|1<<1|1<<2|1<<3;

	/**
	 * Goes through the legacy KeyPairGeneratorSpec path under the literal alias "myKey", so it
	 * returns false without creating a key whenever hasKeyStore rules the keystore out.
	 */
	public static boolean generateMessageKey(Context ctx) {
		return initKeyStore("myKey", ctx);
	}

	/**
	 * Replaces any existing entry with a 2048-bit RSA pair usable for encryption, decryption,
	 * signing and verification; returns false on any generation failure.
	 */
	public static boolean generateMessageSigningKey(Context ctx) {
		return createRsaKey(MESSAGE_SIGNING_KEY, ctx);
	}

	/**
	 * 2048-bit RSA sign/verify pair; outside test mode the validity of -1 requires user
	 * authentication for every use; errors are thrown, not returned as null.
	 */
	public static KeyPair generateSecondFactorKeypair(Context ctx) throws KeyStoreServiceException {
		return generateKeyPair(SECOND_FACTOR_KEY, ctx, 2048, ALGORITHM_RSA, true, -1);
	}

	public static boolean hasSecondFactorKey() {
		return hasKeyForAlias(SECOND_FACTOR_KEY);
	}

	/**
	 * Creates the signature key first; if that fails the encryption key is never attempted, and if
	 * only the second fails the first stays in the keystore.
	 */
	public static boolean generateJsonKeys(Context ctx) {
		if (!createRsaKey(JSON_SIGNATURE_KEY, ctx))
			return false;
		if (!createRsaKey(JSON_ENCRYPTION_KEY, ctx))
			return false;
		return true;
	}

	/**
	 * True only when both aliases exist; it checks presence alone, not key type or purposes.
	 */
	public static boolean hasJsonKeys() {
		if (!hasJsonSigKey())
			return false;
		if (!hasJsonEncKey())
			return false;
		return true;
	}

	public static boolean hasJsonSigKey() {
		return hasKeyForAlias(JSON_SIGNATURE_KEY);
	}

	public static boolean hasJsonEncKey() {
		return hasKeyForAlias(JSON_ENCRYPTION_KEY);
	}

	/**
	 * deleteKeyPair catches its own exceptions, so a failure on one alias does not stop the
	 * deletion of the remaining ones.
	 */
	public static void clear() {
		LOGGER.warn("DELETE ALL KEYS IN KEYSTORE");
		deleteKeyPair(MESSAGE_SIGNING_KEY);
		deleteKeyPair(SECOND_FACTOR_KEY);
		deleteKeyPair(TEST_KEY);
		deleteKeyPair(JSON_SIGNATURE_KEY);
		deleteKeyPair(JSON_ENCRYPTION_KEY);
	}

	// which type of key is stored in the keystore
    public static KeyType getKeyType(String alias) {
        // Stays null for the missing-alias case noted below and for any algorithm other than EC or
        // RSA; only the private key's algorithm string decides the result.
        KeyType ret = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            // if the key is not present a NullPointerException is thrown and caught below

            if(privateKey.getAlgorithm().equals(ALGORITHM_EC))
            {
                ret = KeyType.EC;
            }
            else if(privateKey.getAlgorithm().equals(ALGORITHM_RSA))
            {
                ret = KeyType.RSA;
            }
			else{
                LOGGER.error("Unsupported key algorithm" + privateKey.getAlgorithm());
            }
        } catch (Exception ex){
            LOGGER.error("exception KeyType", ex);
        }
        return ret;
    }


	/**
	 * The old entry is removed first; the new key always gets the fixed all-purpose RSA spec from
	 * createRsaKeyAndroidM, whatever the alias.
	 */
	private static boolean createRsaKey(String alias, Context ctx)
	{
		if(hasKeyForAlias(alias)) {
			LOGGER.info("delete old keypair for " + alias);
			deleteKeyPair(alias);
		}

		return createRsaKeyAndroidM(alias);
	}

	public static KeyPair generateKeyPair(String alias, Context _context, int keySize, String keyType,
	                                      boolean forceBioSecurity, int biometricIntervalSec) throws KeyStoreServiceException {
		try {
			LOGGER.debug(String.format("generateKeyPair: %s, %d, %s", alias, keySize, keyType));
			// The type is validated before anything is deleted, so an unsupported type leaves an
			// existing key untouched; for example keyType "DSA" throws
			// KeyStoreServiceException("KeyType") with the keystore unchanged.
			if (!Objects.equals(keyType, ALGORITHM_EC) && !Objects.equals(keyType, ALGORITHM_RSA)){
				throw new KeyStoreServiceException("KeyType");
			}

			// delete old keypair
			if(hasKeyForAlias(alias))
			{
				LOGGER.info("delete old keypair for " + alias);
				deleteKeyPair(alias);
			}

			// on test mode ignore forced user authentication
			boolean isTestMode = PreferenceData.getTestMode(_context);
			// Test mode overrides the caller's forceBioSecurity, which also means
			// biometricIntervalSec is ignored.
			if ( isTestMode) {
				forceBioSecurity = false;
				LOGGER.warn("disable biometric user authentication for test mode");
			}

			// Only the three provider exceptions below are wrapped; other failures during
			// generation reach the caller unchanged.
			return generateKeyPairAfterM(alias, keySize, keyType, forceBioSecurity, biometricIntervalSec);
		} catch (NoSuchProviderException
				| InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {
			LOGGER.error("generateKeyPair: error",ex);
			throw new KeyStoreServiceException(ex);
		}
	}

	// rsa keystore initialization
	public static boolean initKeyStore(String alias, Context ctx){

		// Returns false without generating when hasKeyStore rejects the device; otherwise true
		// only if generation finishes without an exception.
		boolean success = false;
		if(hasKeyStore(ctx)){

			// Every key made here gets this same subject, unlike generateKeyPairAfterM, which
			// builds the CN from the alias.
			String certificateDN = "CN=test1";
			X500Principal certificateSubject = new X500Principal (certificateDN);

			LOGGER.debug("initialize key store");
			try {

				// -- create new key
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
				KeyPairGeneratorSpec.Builder keyGenSpec = new KeyPairGeneratorSpec.Builder(ctx)
						.setAlias(alias)
						.setStartDate(DateUtil.getNotBefore())
						.setEndDate(DateUtil.getNotAfter())
						.setSerialNumber(BigInteger.ONE)
						.setSubject(certificateSubject);

				// Whether setEncryptionRequired() is added depends on the preference at call time,
				// so the same alias can be generated with different specs.
				boolean isTestMode = PreferenceData.getTestMode(ctx);
				if (isTestMode){
					LOGGER.warn("disable setEncryptionRequired()  for test mode");
				} else {
					keyGenSpec = keyGenSpec.setEncryptionRequired() ;
				}
				kpg.initialize(keyGenSpec.build());
				kpg.generateKeyPair();

				// if no exception happens then success = true
				success = true;

			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		LOGGER.debug("initialize key store success = " + success);
		return success;
	}

	// key pair generation with the legacy KeyPairGeneratorSpec
	private static KeyPair generateKeyPairBeforeM(String alias, Context _context, int keySize, String keyType) throws NoSuchAlgorithmException,
			NoSuchProviderException, InvalidAlgorithmParameterException
	{
		LOGGER.debug(String.format("generateKeyPairBeforeM: %s, %d, %s", alias, keySize, keyType));
		X500Principal certificateSubject = new X500Principal(String.format("CN=%s", alias));

        KeyPairGeneratorSpec.Builder keygenSpec = new KeyPairGeneratorSpec.Builder(_context)
                .setAlias(alias)
                .setStartDate(DateUtil.getNotBefore())
                .setEndDate(DateUtil.getNotAfter())
                .setSerialNumber(BigInteger.ONE)
                .setSubject(certificateSubject)
                .setKeyType(keyType)
                .setKeySize(keySize);
        // on test mode ignore enforced hardware security
        boolean isTestMode = PreferenceData.getTestMode(_context);
        if (isTestMode){
            LOGGER.warn("disable setEncryptionRequired()  for test mode");
        } else {
            keygenSpec = keygenSpec.setEncryptionRequired() ;
        }
		KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(keyType, KEYSTORE_PROVIDER);
		kpGenerator.initialize(keygenSpec.build());
		return kpGenerator.generateKeyPair();
	}

	/**
	 * Generate a new EC or RSA key pair entry in the Android Keystore by
	 * using the KeyPairGenerator API. The private key can only be
	 * used for signing or verification and only with SHA-256, SHA-1 or
	 * no digest.
	 */
	private static KeyPair generateKeyPairAfterM(String alias, int keySize, String keyType, boolean forceBioSecurity, int biometricIntervalSec)
			throws NoSuchProviderException,
			NoSuchAlgorithmException,
			InvalidAlgorithmParameterException
	{
		// The subject is built from the alias, so "SecondFactorKey" gets CN=SecondFactorKey. Keys
		// made here are authorized only for signing and verifying, so decryptWithKeystore cannot
		// use their private key.
		LOGGER.debug(String.format("generateKeyPairAfterM: %s, %d, %s", alias, keySize, keyType));
        X500Principal certificateSubject = new X500Principal(String.format("CN=%s", alias));
		KeyGenParameterSpec.Builder keyGenSpec = new KeyGenParameterSpec.Builder(
				alias,
				KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
				.setDigests(KeyProperties.DIGEST_SHA256,  KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_NONE)
				.setKeySize(keySize)
				.setCertificateNotBefore(DateUtil.getNotBefore())
				.setCertificateNotAfter(DateUtil.getNotAfter())
				.setCertificateSubject(certificateSubject);

        // The PKCS#1 and PSS signature paddings are authorized only for RSA. sign() uses
        // SHA256withRSA, which is PKCS#1 v1.5 with one of the authorized digests.
        if (Objects.equals(keyType, ALGORITHM_RSA)) {
            keyGenSpec = keyGenSpec.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS);
        }

        // With authentication required, a validity of -1 means the user must authenticate for
        // every use of the private key. A positive n allows use for n seconds after each
        // authentication.
        if (forceBioSecurity) {
			keyGenSpec = keyGenSpec.setUserAuthenticationRequired(true);
			keyGenSpec = keyGenSpec.setUserAuthenticationValidityDurationSeconds(biometricIntervalSec);
        }

		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyType, KEYSTORE_PROVIDER);
		keyPairGenerator.initialize(keyGenSpec.build());

		return keyPairGenerator.generateKeyPair();
	}

	private static boolean createRsaKeyAndroidM(String alias)
	{
		// rsa keystore key generation for all purposes

		boolean success = false;
		KeyPairGenerator kpg = null;
		try {
			// -- create new key
			kpg = KeyPairGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
			// Fixed 2048-bit RSA spec whatever the alias. Only PKCS#1 encryption padding, PKCS#1
			// signature padding and SHA-256 are authorized. Of the transforms TestRSAEncryption
			// tries, only RSA/ECB/PKCS1Padding matches the encryption authorization.
			KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
					alias,
					KeyProperties.PURPOSE_ENCRYPT|
							KeyProperties.PURPOSE_DECRYPT|
							KeyProperties.PURPOSE_SIGN|
							KeyProperties.PURPOSE_VERIFY)
					.setKeySize(2048)
					.setCertificateSubject(new X500Principal("CN=test1"))
					.setCertificateSerialNumber(BigInteger.valueOf(1))
					.setCertificateNotBefore(DateUtil.getNotBefore())
					.setCertificateNotAfter(DateUtil.getNotAfter())
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
					.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
					.setDigests(KeyProperties.DIGEST_SHA256)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC,
							KeyProperties.BLOCK_MODE_CTR,
							KeyProperties.BLOCK_MODE_ECB,
							KeyProperties.BLOCK_MODE_GCM);

			// Any exception from initialize or generation leaves success false; the generated pair
			// is not returned, only stored under the alias.
			kpg.initialize(b.build());
			kpg.generateKeyPair();
			// if no exception happens then success = true
			success = true;

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return success;
	}


	// keystore is not used on Blackberry devices or when an app pin is needed
	public static boolean hasKeyStore(Context ctx){

		// The result starts as true; the Blackberry check comes first, and UserPreferences is
		// consulted only on other devices.
		boolean ret_ = true;
		if( SystemInfo.isBlackberry() )		{
			LOGGER.debug("hasKeyStore isBlackberry");
			ret_ = false;
		}
		else {
			if (UserPreferences.isAppPinNeeded(ctx))
			{
				LOGGER.debug("hasKeyStore UserPreferences.isAppPinNeeded()");
				ret_ = false;
			}
		}

		LOGGER.debug("hasKeyStore returns " + String.valueOf(ret_));

		return ret_;
	}

	// signs the message with the private key stored under the alias
	public static byte[] signWithKey(String alias, byte[] message) {
	        // Returns null when the alias is missing, the key cannot be read or its algorithm is
	        // unsupported. A null key makes sign() throw inside its own catch, which also gives
	        // null.
	        byte[] sig = null;

		try {
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			keyStore.load(null);
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

			sig = sign(privateKey, message);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}

		return sig;
	}

	/**
	 * Return if key pair uses secure hardware
	 * @param alias keystore alias of the key pair
	 * @return true if the private key is inside secure hardware
	 */
	public static boolean isAliasHardwareBased(String alias) {

		// False means either a software-backed key or a failed lookup, such as a missing alias;
		// callers cannot tell these apart.
		boolean isHardwareBacked = false;

		try {
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			keyStore.load(null);
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

			// KeyInfo is obtained through a KeyFactory from the keystore's own provider, matched
			// to the key's algorithm.
			KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), KEYSTORE_PROVIDER);
			KeyInfo kinfo = keyFactory.getKeySpec(privateKey, KeyInfo.class);
			isHardwareBacked = kinfo.isInsideSecureHardware();
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		return isHardwareBacked;
	}

	/**
	 * Return Certificate Signing Request in PEM format
	 * which relies on a key pair in the Keystore
	 * @param alias keystore alias of the key pair
	 * @return the CSR as PEM or null on error
	 */
	public static String getCsrAsPem (String alias) {
		// Null when getCsr yields no DER bytes or when writing the PEM throws IOException.
		String ret_ = null;

		byte[] der = getCsr(alias);

		if (der != null)
		{
			StringWriter publicStringWriter = new StringWriter();
			try
			{
				PemWriter pw = new PemWriter(publicStringWriter);
				PemObject pemObject = new PemObject(CSR_HEADER, der);
				pw.writeObject(pemObject);
				// The PemWriter is flushed before the StringWriter is read; otherwise buffered PEM
				// text could be missing from the result.
				pw.flush();
				pw.close();
				ret_ = publicStringWriter.toString();
			}
			catch (IOException ex)
			{
				LOGGER.error(ex.getMessage(), ex);
			}
		}
		return ret_;
	}

	public static String TestRSAEncryption(Context ctx) {
		// Fixed sample plaintext; it only has to survive an encrypt-then-decrypt round trip.
		byte[] toEncrypt = {
				0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,
				0x10,0x11,0x12,0x13,0x14,0x15,0x16,0x17,0x18,0x19,
				0x20,0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x28,0x29,
				0x30,0x31};
		// Tried in this order, and the first transform that round-trips is returned, so position
		// sets priority: if PKCS#1 works, no OAEP variant is tried.
		String algorithmList[] = {RSA_ECB_PKCS1PADDING,
				"RSA/ECB/OAEPPadding",
				RSA_OEAP,
				"RSA/ECB/OAEPWithSHA-224AndMGF1Padding",
				RSA_OEAP_256,
				"RSA/ECB/OAEPWithSHA-384AndMGF1Padding",
				"RSA/ECB/OAEPWithSHA-512AndMGF1Padding",
				"RSA/ECB/NoPadding"
		};
		String workingAlgorithm = null;

		try {
			// delete old test key
			deleteKeyPair(TEST_KEY);

			// generate test keys
			createRsaKey(TEST_KEY,ctx);

			// test encryption/decryption
			for (String algorithm: algorithmList) {
				// assume supported until proved wrong
				boolean algorithmIsSupported = true;

				byte[] res = encryptWithKeystore(TEST_KEY, toEncrypt, algorithm);
				if (res == null) {
					algorithmIsSupported = false;
				} else {
					byte[] tst;
					// A transform counts as supported when both calls return non-null; the
					// decrypted bytes are not compared with toEncrypt.
					tst = decryptWithKeystore(TEST_KEY, res, algorithm);
					if (tst == null) {
						algorithmIsSupported = false;
					}
				}
				if (algorithmIsSupported) {
					// early terminate when first working algorithm is found
					LOGGER.debug("Algorithm " + algorithm + " is supported");
					workingAlgorithm = algorithm;
					break;
				} else {
					LOGGER.warn("Algorithm " + algorithm + " not supported");
				}
			}

			// delete test keys
			deleteKeyPair(TEST_KEY);
		} catch (Exception ex) {
			LOGGER.debug("Exception", ex);
		}
		// Null when no transform round-trips or when an exception escapes the loop.
		return workingAlgorithm;
	}

	public static boolean hasSecureHardware(Context ctx) {

		boolean isSecure = false;
		try {
			// Generated through generateKeyPair, so outside test mode the test key requires user
			// authentication for every use.
			KeyPair kp = generateKeyPair(TEST_KEY, ctx, 2048, ALGORITHM_RSA, true, -1);
			// If generation throws, isSecure keeps its initial false and the result is false.
			isSecure = insideSecureHardWare(kp.getPrivate());
			deleteKeyPair(TEST_KEY);

		} catch (Exception ex) {
			LOGGER.debug("Exception", ex);
		}
		LOGGER.debug("Has secure hardware = " + isSecure);
		return isSecure;
	}

	/**
	 * @return true if hardware Security is enforced.
	 */
	public static boolean insideSecureHardWare(PrivateKey inSecurePrivateKey) {

		// Any failure, such as a key that the AndroidKeyStore KeyFactory cannot describe, goes
		// through the catch and yields false.
		boolean isHardwareBacked = false;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(inSecurePrivateKey.getAlgorithm(), KEYSTORE_PROVIDER);
			KeyInfo kinfo = keyFactory.getKeySpec(inSecurePrivateKey, KeyInfo.class);

			isHardwareBacked = kinfo.isInsideSecureHardware();
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}

		return isHardwareBacked;
	}

	private static boolean hasKeyForAlias(String alias)
	{
        // A keystore load failure counts as "no key", so callers such as createRsaKey then skip
        // their delete step.
        boolean hasKey = false;

		try
		{
			KeyStore nKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			nKeyStore.load(null, null);

			hasKey = nKeyStore.containsAlias(alias);
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}

		return hasKey;

	}

	private static void deleteKeyPair(String alias)
	{
		try
		{
			// Failures are logged and swallowed, so callers cannot tell whether the entry is
			// really gone.
			KeyStore nKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			nKeyStore.load(null, null);

			nKeyStore.deleteEntry(alias);
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}
	}

    private static byte[] sign(PrivateKey pk, byte[] message){

	        Signature s;
        byte[] sig=null;
	 try
	 {
	        // The digest is always SHA-256: EC keys get ECDSA and RSA keys get PKCS#1 v1.5
	        // signatures; any other algorithm leaves s null and the result null.
	        s=null;
	        if(pk.getAlgorithm().equals(ALGORITHM_EC)){
                s = Signature.getInstance("SHA256withECDSA");
            }else if(pk.getAlgorithm().equals(ALGORITHM_RSA)){
                s = Signature.getInstance("SHA256withRSA");
            }else{
                LOGGER.error("Unsupported key algorithm" + pk.getAlgorithm());
            }

	        if(s!=null){
                s.initSign(pk);
                s.update(message);
                sig = s.sign();
            }

	} catch (Exception ex) {
		LOGGER.error(ex.getMessage(), ex);
	}
		return sig;

    }

    private static byte[] getCsr(String alias)
	{
		// The private key and the certificate's public key come from the same alias; the empty
		// third argument is passed to CsrUtil.generateCSR unchanged. A missing alias makes cert
		// null, the dereference throws into the catch, and the result is null.
		byte[] csrDer = null;
		try
		{
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			keyStore.load(null);

			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
			Certificate cert = keyStore.getCertificate(alias);
			PublicKey publicKey = cert.getPublicKey();

			PKCS10CertificationRequest cs = CsrUtil.generateCSR(privateKey, publicKey, "");

			if (cs != null)
			{
				csrDer = cs.getEncoded();
			}

		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}

		return csrDer;
	}
	// load private key
	private static PrivateKey loadPrivateKey(String alias) {
		// Tries getKey first and falls back to getEntry only when getKey returns null. An absent
		// alias is only logged at the containsAlias check and then ends in one of the null
		// results.
		PrivateKey privateKey = null;

		try
		{
			KeyStore nKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			nKeyStore.load(null);
			if (!nKeyStore.containsAlias(alias))
			{
				LOGGER.error("alias " + alias + " not found in keystore");
			}
			privateKey = (PrivateKey) nKeyStore.getKey(alias, null);
			if (privateKey == null)
			{
				// possible workaround
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				KeyStore.Entry entry = keyStore.getEntry(alias, null);
				if (entry == null)
				{
					LOGGER.error("loadPrivateKey - " + alias + " - not found");
					return null;
				}

				// Only a PrivateKeyEntry carries a private key; any other entry type for this
				// alias gives null.
				if (!(entry instanceof KeyStore.PrivateKeyEntry))
				{
					LOGGER.error("loadPrivateKey - " + alias + " - Not an instance of a PrivateKeyEntry");
					return null;
				}

				privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
			}
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}

		return privateKey;

	}

	public static byte[] decryptWithKeystore(String alias, byte[] value) {
		return decryptWithKeystore(alias, value, RSA_ECB_PKCS1PADDING);
	}

	public static byte[] decryptWithKeystore(String alias, byte[] value, String algorithm) {

        try
        {
            // Null or empty input returns null without opening the keystore.
            if (value != null && value.length > 0)
            {

                PrivateKey privateKey = loadPrivateKey(alias);

                if (privateKey == null) {
                    LOGGER.error("decryptWithKeystore private key is null");
                    return null;}

				// The one-argument overload's default, RSA/ECB/PKCS1Padding, matches the only
				// encryption padding authorized for keys from createRsaKeyAndroidM.
				Cipher cipherRSA = Cipher.getInstance(algorithm);
                cipherRSA.init(Cipher.DECRYPT_MODE, privateKey);

                return cipherRSA.doFinal(value);
            }
        }
		catch (NoSuchAlgorithmException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		catch (InvalidKeyException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		catch (NoSuchPaddingException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		catch (BadPaddingException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		catch (IllegalBlockSizeException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
        catch (Exception ex)
        {
            // This last catch also takes unchecked exceptions, so decryption reports every failure
            // as null.
            LOGGER.error(ex.getMessage(), ex);
        }

        return null;
    }

	// encryption/decryption using keystore
	public static byte[] encryptWithKeystore(String alias, byte[] value) {
		// Encrypts with the public key from the alias's certificate, so no private-key access
		// happens here; only decryptWithKeystore with the same alias and transform reverses the
		// result.
		return encryptWithKeystore(alias, value, RSA_ECB_PKCS1PADDING);
	}

	public static byte[] encryptWithKeystore(String alias, byte[] value, String algorithm) {

		try {
			// The same null-or-empty guard as in decryption: such input returns null.
			if (value != null && value.length > 0)	{

				PublicKey publicKey = loadCertificate(alias);
				Cipher cipherRSA = Cipher.getInstance(algorithm);
				cipherRSA.init(Cipher.ENCRYPT_MODE, publicKey);
				return cipherRSA.doFinal(value);
			}
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (InvalidKeyException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (BadPaddingException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (IllegalBlockSizeException e) {
			LOGGER.error(e.getMessage(), e);
		}

		return null;
	}
	// load certificate
	private static final PublicKey loadCertificate(String alias) {
		// Follows loadPrivateKey: first getCertificate, then the getEntry fallback. Null when
		// neither finds a PrivateKeyEntry or when loading throws.
		PublicKey publicKey = null;

		try
		{
			KeyStore nKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			nKeyStore.load(null);
			if (!nKeyStore.containsAlias(alias))
			{
				LOGGER.error("alias " + alias + " not found in keystore");
			}
			Certificate c =  nKeyStore.getCertificate(alias);
			if (c == null)
			{
				// possible workaround

				nKeyStore = KeyStore.getInstance("AndroidKeyStore");
				nKeyStore.load(null);
				KeyStore.Entry entry = nKeyStore.getEntry(alias, null);
				if (entry == null)
				{
					LOGGER.error("loadCertificate - " + alias + " - not found");
					return null;
				}

				if (!(entry instanceof KeyStore.PrivateKeyEntry))
				{
					LOGGER.error("loadCertificate - " + alias + " - Not an instance of a PrivateKeyEntry");
					return null;
				}
				// The fallback takes the certificate stored with the private key entry, and its
				// public key is used below.
				c = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			}
			publicKey = c.getPublicKey();
		}
		catch (Exception ex)
		{
			LOGGER.error(ex.getMessage(), ex);
		}

		return publicKey;
	}
}
