/*
 * Verifies SHA256withECDSA signatures sent by a signature server. isValidSignature decodes the
 * base64 message and turns the raw signature into DER through DEREncodeSignature. It then loads
 * the public key configured for the named server through getPublicKeyFromBytes and runs
 * verification. Any failure along this path is logged and reported as false rather than thrown to
 * the caller.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

public class EcdsaUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(EcdsaUtil.class);

  private EcdsaUtil() {
  }

  /**
   * Check the signature of a message
   *
   * @param server server instance
   * @param b64message base64 encoded message data
   * @param b64Signature base64 encoded signature
   * @return true if the signature is valid
   */
  public static boolean isValidSignature(String server, String b64message, String b64Signature) {

    boolean valid = false;
    try {
      byte[] message = Base64.decode(b64message);
      // Java's Signature.verify for ECDSA expects an ASN.1 DER SEQUENCE of the integers r and s,
      // not the two values simply concatenated, so the raw form must be converted first.
      byte[] derSignature = DEREncodeSignature(b64Signature);

      // The provider instance is passed directly, so this lookup does not depend on BouncyCastle
      // being registered globally.
      Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA", new BouncyCastleProvider());
      PublicKey signingKey = getPublicKeyFromBytes(SignatureServerConfig.getPublicSigningKey(server));

      ecdsaVerify.initVerify(signingKey);
      ecdsaVerify.update(message);

      valid = ecdsaVerify.verify(derSignature);

    } catch (Exception e) {
      LOGGER.error("Error verifying message: " + b64message);
      LOGGER.error("Exception when validating signature ", e);
    }

    return valid;
  }

  private static byte[] DEREncodeSignature(String b64Signature) {

    byte[] r;
    byte[] s;
    try {
      byte[] signature = Base64.decode(b64Signature);

      // The decoded signature must hold at least 64 bytes: the first 32 are r and the next 32 are
      // s. Shorter input makes arraycopy throw, which is rethrown as IllegalStateException, and
      // bytes past 64 are ignored.
      r = new byte[32];
      System.arraycopy(signature, 0, r, 0, 32);
      s = new byte[32];
      System.arraycopy(signature, 32, s, 0, 32);

    } catch (Exception e) {
      LOGGER.error("Error decoding signature: " + b64Signature);
      LOGGER.error("Exception", e);
      throw new IllegalStateException(e);
    }

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DEROutputStream der = new DEROutputStream(stream);
    ASN1EncodableVector v = new ASN1EncodableVector();
    // Signum 1 reads the bytes as unsigned, so an r whose first byte is 0x80 stays positive
    // instead of becoming negative.
    v.add(new ASN1Integer(new BigInteger(1, r)));
    v.add(new ASN1Integer(new BigInteger(1, s)));
    try {
      der.writeObject(new DERSequence(v));
    } catch (IOException e) {
      LOGGER.error("IOException in DEREncodeSignature, should not happen", e);
      throw new IllegalStateException(e);
    }
    return stream.toByteArray();
  }


  private static PublicKey getPublicKeyFromBytes(byte[] pubKey)
      throws NoSuchAlgorithmException, InvalidKeySpecException {

    // addProvider leaves the provider list unchanged when a provider with the same name is already
    // installed, so repeated calls do not stack.
    Security.addProvider(new BouncyCastleProvider());
    X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKey);
    KeyFactory kf = KeyFactory.getInstance("EC");
    return kf.generatePublic(spec);
  }

}
