package at.lanrotia.mobsig.library.jws;

import at.lanrotia.mobsig.library.util.KeyType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.BasicAgreement;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.util.Arrays;

/**
 * Class for handling JWE in compact serialization
 */
public class JweEncryption {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JweEncryption.class);

    /**
     * Each part of the compact JWE except the header is held as base64url text.
     */
    private JoseHeader joseHeader;
    private String encryptedKey;
    private String initializationVector;
    private String cipherText;
    private String authenticationTag;
    
    /**
     * creates a new JWE object and encrypts the passed data with the ephemeral CEK
     * @param payload Data to be encrypted
     * @param cert Certificate containing the public key for encryption
     */
    public boolean encrypt(String payload, X509Certificate cert){
        return this.encrypt(payload.getBytes(StandardCharsets.UTF_8), cert);
    }
    
    /**
     * creates a new JWE object and encrypts the passed data with the ephemeral CEK
     * @param payload Data to be encrypted
     * @param cert Certificate containing the public key for encryption
     */
    public boolean encrypt(byte[] payload, X509Certificate cert){
        // alg follows the certificate key type, EC gives ECDH-ES and RSA gives RSA-OAEP-256. enc
        // is always A256GCM. Any failure gives false.
        try {
            this.joseHeader = new JoseHeader();
            // use AES-GCM for JWE encryption
            this.joseHeader.enc = JoseEnc.A256GCM;
            
            // check if we use RSA or EC JWK
            PublicKey otherPubkey = cert.getPublicKey();
            if (otherPubkey instanceof ECPublicKey){
                this.joseHeader.alg = JoseAlg.ECDH_ES;
            } else if (otherPubkey instanceof RSAPublicKey){
                this.joseHeader.alg = JoseAlg.RSA_OAEP_256;
            } else {
                LOGGER.error("unsupported public key type");
                return false;
            }
            
            SecureRandom sr = new SecureRandom();
            // For ECDH-ES this random key is replaced by the KDF output.
            byte[] cek = new byte[32];
            sr.nextBytes(cek);
            
            // A fresh random 12-byte IV on every call. It is stored in the JWE so the receiver can
            // use the same one.
            byte[] iv = new byte[12];
            sr.nextBytes(iv);
            
            // set the iv
            this.initializationVector = JwHelper.base64UrlEncode(iv);
            
            // check if we need to encrypt the cek with RSA_OAEP_256
            if (JoseAlg.RSA_OAEP_256 == this.joseHeader.alg){
                // RSA-OAEP with SHA-256
                AsymmetricBlockCipher cipher = new OAEPEncoding(new RSAEngine(), new SHA256Digest());

                // get the data required to encrypt
                RSAPublicKey rsa = (RSAPublicKey)otherPubkey;
                RSAKeyParameters keyParams = new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent()); // false for public key
                cipher.init(true, keyParams); // true for encryption

                // OAEP with SHA-256 on the 32-byte CEK. The result must fit one RSA block.
                byte[] ecek = cipher.processBlock(cek, 0, cek.length);
                this.encryptedKey = JwHelper.base64UrlEncode(ecek);
            } 
            // check if we need to execute elliptic curve diffie hellman
            else if (JoseAlg.ECDH_ES == this.joseHeader.alg){
                // recipient EC public key
                ECPublicKey ec = (ECPublicKey)otherPubkey;
                
                // generate ephemeral key
                byte[] encoded = ec.getEncoded();
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(encoded));
                AlgorithmIdentifier algId = spki.getAlgorithm();
                // The curve comes from the named-curve OID in the certificate key. Explicit
                // parameters or non-NIST curves fail here or below, and the result is false.
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) algId.getParameters();
                String ecCurveName = NISTNamedCurves.getName(oid);
                X9ECParameters curve = NISTNamedCurves.getByOID(oid);
                ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
                
                ECKeyPairGenerator generator = new ECKeyPairGenerator();
                ECKeyGenerationParameters keygenParams = new ECKeyGenerationParameters(domain, sr);
                generator.init(keygenParams);
                AsymmetricCipherKeyPair keypair = generator.generateKeyPair();
                ECPublicKeyParameters pubkey = (ECPublicKeyParameters) keypair.getPublic();
                // Coordinates are encoded at field length, for example 32 bytes each on P-256, to
                // fill the epk x and y.
                byte[] x = pubkey.getQ().getAffineXCoord().getEncoded();
                byte[] y = pubkey.getQ().getAffineYCoord().getEncoded();
                
                // set epk
                this.joseHeader.epk = new Jwk();
                this.joseHeader.epk.kty = KeyType.EC;
                this.joseHeader.epk.ec_crv = ecCurveName;
                this.joseHeader.epk.ec_x = JwHelper.base64UrlEncode(x);
                this.joseHeader.epk.ec_y = JwHelper.base64UrlEncode(y);
                
                // compute ECDH
                BigInteger x2 = ec.getW().getAffineX();
                BigInteger y2 = ec.getW().getAffineY();
                // The recipient point is rebuilt on the same domain so the agreement runs on one
                // curve.
                ECPublicKeyParameters ecPub = new ECPublicKeyParameters(curve.getCurve().createPoint(x2, y2), domain);
                BasicAgreement keyAgreement = new ECDHBasicAgreement();
                keyAgreement.init(keypair.getPrivate());
                BigInteger secret = keyAgreement.calculateAgreement(ecPub);
                
                // for AES-GCM with 256bit keys it is:
                // AlgoId = A256GCM
                // keyLenBits = 256
                // apu = <Unspecified> (Omit empty)
                // apv = <Unspecified> (Omit empty)
                
                ECDHKeyDerivationData d = new ECDHKeyDerivationData();
                // The receiver must use the same KDF inputs: "A256GCM", 256 bits, and apu/apv from
                // the header. Those are null on a new header, so they are written as zero-length.
                d.setAgrrementData(secret, keyAgreement.getFieldSize());
                d.keyLenBits = 256;
                d.EncAlgoId = "A256GCM";
                d.setApu(this.joseHeader.apu);
                d.setApv(this.joseHeader.apv);
                // A null result from GetCek makes the GCM setup throw, which ends in false.
                cek = d.GetCek();
                
                // ECDH does not generate a encrypted key
                this.encryptedKey = "";
            } else {
                return false;
            }
            
            // get aad
            byte[] aad = this.getAAD();
            
            // use AES-GCM for JWE encryption
            GCMBlockCipher aes_cipher = new GCMBlockCipher(new AESEngine());
            KeyParameter keyParameter = new KeyParameter(cek);
            ParametersWithIV cipherParameters = new ParametersWithIV(keyParameter, iv);
            aes_cipher.init(true, cipherParameters);
            aes_cipher.processAADBytes(aad, 0, aad.length);

            // do the encryption
            byte[] cipherTextBytes = new byte[aes_cipher.getOutputSize(payload.length)];
            int len = aes_cipher.processBytes(payload, 0, payload.length, cipherTextBytes, 0);            
            aes_cipher.doFinal(cipherTextBytes, len);
            
            byte[] auth_tag = aes_cipher.getMac();
            this.authenticationTag = JwHelper.base64UrlEncode(auth_tag);
            
            byte[] cipherText_temp = new byte[cipherTextBytes.length - auth_tag.length];
            System.arraycopy(cipherTextBytes, 0, cipherText_temp, 0, cipherText_temp.length);
            this.cipherText = JwHelper.base64UrlEncode(cipherText_temp);
            return true;

        } catch (Exception ex) {
            LOGGER.error("exception in JweEncryption.encrypt()", ex);
            return false;
        }
    }

    private byte[] getAAD(){
        String aad = JwHelper.base64UrlEncode(this.joseHeader.toString());
        return aad.getBytes(StandardCharsets.US_ASCII);
    }
    
    /**
     * parses JWE and creates JWE object
     * @param input compact JWE format input string
     * @returns true on success, false on failure
     */
    public boolean parse(String input){
        try {
            if (input == null || input.isEmpty()){
                return false;
            }
            String[] parts = input.split("\\.");
            // split drops trailing empty strings. An empty encrypted key in the middle stays a
            // segment, but an empty final segment leaves only 4 parts and is rejected.
            if (5 != parts.length){
                return false;
            }
            String data = JwHelper.base64UrlDecodeToString(parts[0]);
            this.joseHeader = JoseHeader.fromJSON(data);
            this.encryptedKey = parts[1];
            this.initializationVector = parts[2];
            this.cipherText = parts[3];
            this.authenticationTag = parts[4];
            return true;
        } catch (Exception ex) {
            LOGGER.error("exception in JweEncryption.parse()", ex);
            return false;
        }
    }
    
    /**
     * gets the JoseAlg algo from the JWE object
     * @return Jose algo
     */
    public JoseAlg getAlg(){
        return this.joseHeader.alg;
    }
    
    /**
     * gets the data which should be decrypted, e.g. the base64url encoded encrypted key
     * @return Byte data for decryption
     */
    public byte[] getDataToDecrypt(){
        // Only the RSA algorithms carry an encrypted key. ECDH-ES gives null.
        if (JoseAlg.RSA1_5 != this.joseHeader.alg 
                && JoseAlg.RSA_OAEP != this.joseHeader.alg
                && JoseAlg.RSA_OAEP_256 != this.joseHeader.alg
                ){
            LOGGER.error("jwe algorithm not supported");
            return null;
        }
        return JwHelper.base64UrlDecode(this.encryptedKey);
    }
    
    /**
     * Expects the CEK already unwrapped by the caller. Returns null on an unsupported enc, a wrong
     * key, a tag mismatch or malformed parts.
     */
    public byte[] decryptWithkey(byte[] cek){
        try {
            byte[] ivBytes = JwHelper.base64UrlDecode(this.initializationVector);
            // The AAD comes from the header text as received, through the cache filled by parse.
            byte[] aadBytes = this.getAAD();
            byte[] ciphertext = JwHelper.base64UrlDecode(this.cipherText);
            byte[] authTag = JwHelper.base64UrlDecode(this.authenticationTag);
        
            // currently only supports GCM
            if (JoseEnc.A128GCM != this.joseHeader.enc
                    && JoseEnc.A256GCM != this.joseHeader.enc
                    ){
                LOGGER.error("decryption algorithm not supported");
                return null;
            }
            
            // check if we need to cut the cek
            if (JoseEnc.A128GCM == this.joseHeader.enc){
                // A128GCM uses the first 16 bytes of the given key. A key shorter than 16 bytes
                // throws and gives null.
                byte[] temp = new byte[16];
                System.arraycopy(cek, 0, temp, 0, temp.length);
                cek = temp;
            }

            // do the decryption
            GCMBlockCipher aes_cipher = new GCMBlockCipher(new AESEngine());
            KeyParameter keyParameter = new KeyParameter(cek);
            ParametersWithIV cipherParameters = new ParametersWithIV(keyParameter, ivBytes);
            aes_cipher.init(false, cipherParameters);
            aes_cipher.processAADBytes(aadBytes, 0, aadBytes.length);

            // do the decryption
            byte[] payload = new byte[ciphertext.length + authTag.length];
            System.arraycopy(ciphertext, 0, payload, 0, ciphertext.length);
            System.arraycopy(authTag, 0, payload, ciphertext.length, authTag.length);
            byte[] plaintextBytes = new byte[aes_cipher.getOutputSize(payload.length)];
            int len = aes_cipher.processBytes(payload, 0, payload.length, plaintextBytes, 0);
            // doFinal checks the tag itself and throws on a mismatch, which gives null in the
            // catch.
            aes_cipher.doFinal(plaintextBytes, len);
            byte[] mac = aes_cipher.getMac();
            if (!Arrays.areEqual(mac, authTag)){
                LOGGER.error("auth tag mismatch");
                return null;
            }
            
            return plaintextBytes;
        } catch (Exception ex) {
            LOGGER.error("exception decryptWithkey", ex);
        }
        return null;
    }
    
    public String getProtectedHeader(){
        String jose = this.joseHeader.toString();
        return JwHelper.base64UrlEncode(jose);
    }
    
    @Override
    public String toString() {
        // Five dot-separated segments. The header is rebuilt from the cached or generated JSON.
        String res = this.getProtectedHeader() + "."
            + this.encryptedKey + "."
            + this.initializationVector + "."
            + this.cipherText + "."
            + this.authenticationTag;
        return res;
    }
}
