/*
 * Holds one JWS in compact form, meaning base64url header, payload and signature joined by dots,
 * and supports both verifying and signing. For verification, parse splits the text, keeps the
 * first two segments verbatim as the signing input in tbs and decodes header and payload; verify
 * then checks the signature against a certificate. For signing, a caller fills protectedHeader and
 * payload, calls getToBeSigned to build and cache tbs, signs those bytes elsewhere, stores the
 * result with setSignature and reads getSignedData. tbs is the state shared across these calls, so
 * getSignedData relies on parse or getToBeSigned having run first.
 */
package at.lanrotia.mobsig.library.jws;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Object that represents a JsonWebSignature
 *
 */
public class JwsSignature {
    private static final Logger LOGGER = LoggerFactory.getLogger(JwsSignature.class);

    /**
     * Replaced by parse with the decoded header, and set to null when that header cannot be read.
     */
    public JoseHeader protectedHeader = null;
    public String payload = null;
    /**
     * Kept base64url encoded, exactly as it appears in the compact form.
     */
    private String signature = null;
    /**
     * Holds the exact signing input "header.payload". After parse it is the received segments
     * unchanged, so verification does not depend on re-encoding the header.
     */
    private String tbs = null;

    public JwsSignature() {
        this.protectedHeader = new JoseHeader();
    }


    /**
     * Parses a String into a JwsSignature Object
     *
     * @return true if no error occured
     */
    public boolean parse(String input) {
        try {
            if (null == input || input.isEmpty()) {
                return false;
            }

            // String.split drops trailing empty strings, so input such as "a.b." yields two parts
            // and is rejected by the count check.
            String[] parts = input.split("\\.");
            if (3 != parts.length) {
                return false;
            }

            // signature and tbs are stored before the header is decoded, so they remain set even
            // when parse later returns false.
            this.signature = parts[2];
            this.tbs = parts[0] + "." + parts[1];

            String header = JwHelper.base64UrlDecodeToString(parts[0]);
            this.protectedHeader = JoseHeader.fromJSON(header);
            if (null == this.protectedHeader) {
                return false;
            }

            // A null decoded payload fails the parse, even though protectedHeader and tbs have
            // already been replaced.
            this.payload = JwHelper.base64UrlDecodeToString(parts[1]);
            if (null == this.payload) {
                return false;
            }

            return true;

        } catch (Exception ex) {
            LOGGER.error("exception in JwsSignature.parse()", ex);

        }
        return false;
    }


    /**
     * Verifies the signature
     */
    public boolean verify(X509Certificate cert) {
        boolean result = false;

        if (null == this.protectedHeader) {
            return false;
        }

        if (null == this.payload) {
            return false;
        }

        if (null == this.signature) {
            return false;
        }

        if (null == this.tbs) {
            return false;
        }

        String algorithm = null;
        boolean isEcKey = false;

        try {
            // Maps each supported JWS alg to a JCA algorithm name and records whether the
            // signature needs DER conversion. A null alg throws inside the try and makes verify
            // return false.
            switch (protectedHeader.alg) {
                case PS256:
                    algorithm = "SHA256WITHRSAANDMGF1";
                    isEcKey = false;
                    break;
                case PS512:
                    algorithm = "SHA512WITHRSAANDMGF1";
                    isEcKey = false;
                    break;
                case ES256:
                    algorithm = "ECDSAWITHSHA256";
                    isEcKey = true;
                    break;
                case ES512:
                    algorithm = "ECDSAWITHSHA512";
                    isEcKey = true;
                    break;
                case RS256:
                    algorithm = "SHA256WITHRSA";
                    isEcKey = false;
                    break;
                case RS512:
                    algorithm = "SHA512WITHRSA";
                    isEcKey = false;
                    break;
                default:
                    LOGGER.error("invalid value for alg");
                    break;
            }

            if (null == algorithm) {
                LOGGER.error("unknown algorithm");
                return false;
            }

            byte[] sigBytes = JwHelper.base64UrlDecode(this.signature);

            //special handling for ecdsa algorithms
            //the JWS signature holds r and s in fixed length
            if (isEcKey) {
                // JWS carries an ECDSA signature as raw r followed by s, while the JCA verifier
                // expects an ASN.1 DER sequence.
                sigBytes = reformateEcdsaSignatureBeforeVerify((sigBytes));
            }

            // Runs on every call; Security.addProvider leaves the provider list unchanged and
            // returns -1 when a provider of that name is already installed.
            Security.addProvider(new BouncyCastleProvider());

            Signature sig = Signature.getInstance(algorithm);
            sig.initVerify(cert);
            // Verifies over the stored tbs text, which after parse is the original encoded
            // segments.
            sig.update(this.tbs.getBytes(StandardCharsets.UTF_8));
            result = sig.verify(sigBytes);

        } catch (Exception ex) {
            LOGGER.error("exception in JwsSignature verify", ex);
            return false;
        }

        return result;
    }


    /**
     * This function prepares the data to sign and returns a byte array
     */
    public byte[] getToBeSigned() {
        if (null == this.payload) {
            return null;
        }
        if (null == this.protectedHeader) {
            return null;
        }

        // The header is re-serialized and encoded here. If protectedHeader or payload change after
        // this call, tbs no longer matches them until this method runs again.
        String ph = this.protectedHeader.toString();
        String b64_header = JwHelper.base64UrlEncode(ph);
        String b64_payload = JwHelper.base64UrlEncode(this.payload);

        //set TBS (to be signed)
        this.tbs = b64_header + "." + b64_payload;

        return this.tbs.getBytes(StandardCharsets.UTF_8);
    }


    /**
     * sets a binary signature. The signature material will automatically be transformed into Base64.
     *
     * @param signature ecdsa signature material must be in fixed length encoding
     */
    public void setSignature(byte[] signature) {
        // Only base64url-encodes the given bytes, so an ECDSA signature must already be in
        // fixed-length r followed by s form.
        this.signature = JwHelper.base64UrlEncode(signature);
    }

    /**
     * sets a base64 url encoded signature
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Returns the signature
     */
    public String getSignature() {
        return this.signature;
    }


    /**
     * gets the combination header.payload.signature
     */
    public String getSignedData() {
        return this.tbs + "." + this.signature;
    }


    /**
     * prepare the signature to be verified
     * transform ECDSA to ASN.1 intagers
     */
    private byte[] reformateEcdsaSignatureBeforeVerify(final byte[] sigBytes) {
        // Splits the raw signature into equal halves r and s; for example, 64 bytes become two
        // 32-byte halves. A half whose first byte is 0x80 or above is copied into an array one
        // byte longer, leaving a leading zero so BigInteger reads it as positive. Both halves then
        // become ASN1Integers in a DER SEQUENCE. Any exception, such as an empty input failing at
        // index 0, is logged and the input is returned unchanged.
        try {
            //split raw r and s inside the signature into equal length
            int len = sigBytes.length / 2;
            byte[] rBytes;
            if ((sigBytes[0] & 0xff) > 0x7f) {
                rBytes = new byte[len + 1];
            } else {
                rBytes = new byte[len];
            }

            System.arraycopy(sigBytes, 0, rBytes, (rBytes.length - len), len);
            byte[] sBytes;
            if ((sigBytes[len] & 0xff) > 0x7f) {
                sBytes = new byte[len + 1];
            } else {
                sBytes = new byte[len];
            }
            System.arraycopy(sigBytes, (len), sBytes, (sBytes.length - len), len);

            //transform bytes over bigIntegers to ASN.1 intagers
            BigInteger bR = new BigInteger(rBytes);
            BigInteger bS = new BigInteger(sBytes);
            ASN1EncodableVector vec = new ASN1EncodableVector();
            vec.add(new ASN1Integer(bR));
            vec.add(new ASN1Integer(bS));
            DERSequence seq = new DERSequence(vec);
            byte[] res = seq.getEncoded();
            return res;
        } catch (Exception ex) {
            LOGGER.error("reformateEcdsaSignatureBeforeVerify", ex);
        }
        return sigBytes;
    }
}
