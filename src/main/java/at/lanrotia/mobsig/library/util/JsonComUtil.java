/*
 * Sends a command to a signature server as a signed-then-encrypted JOSE message and unwraps the
 * reply in reverse order. On the way out, the payload is signed as a JWS with the keystore key
 * "JsonSignatureKey" and wrapped in a JWE for the server's encryption certificate. It is then
 * posted to the JSON usage URL through the LanroTiaClient singleton. The reply is decrypted as a
 * JWE with the keystore key "JsonEncryptionKey", then verified as a JWS against the server's
 * signing certificate. Every step returns null on failure, which stops the chain and leaves the
 * caller's result unsuccessful.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.JsonComResponse;
import at.lanrotia.mobsig.library.dataClasses.JsonCommands.BaseCommand;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.jws.JoseAlg;
import at.lanrotia.mobsig.library.jws.JweEncryption;
import at.lanrotia.mobsig.library.jws.JwsSignature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class JsonComUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonComUtil.class);

    /**
     * Serializes the command with toString and hands the text to the string overload; a null or
     * empty serialization returns a fresh JsonComResponse without contacting the server or running
     * any crypto step.
     */
    public static JsonComResponse sendToServer(Context context, String server, BaseCommand cmd) {
        String payload = cmd.toString();
        if(payload == null || payload.isEmpty()) {
            LOGGER.error("error convert BaseCommand to string");
            return new JsonComResponse();
        }

        return sendToServer(context, server, payload);
    }

    /**
     * Runs sign, encrypt, post, decrypt, verify in that order. Signing must come before encryption
     * because the JWE plaintext is the compact JWS. On return the reply is a JWE wrapping a JWS,
     * so decryption must come before verification. The first failing step returns resp with
     * success false and response unset.
     */
    public static JsonComResponse sendToServer(Context context, String server, String payload) {
        JsonComResponse resp = new JsonComResponse();
        // Set up front so every early return below reports failure; only the final step after
        // verification sets it true.
        resp.success = false;

        String signedData = signData(payload);
        if( signedData == null ) {
            return resp;
        }

        String encryptedData = encryptData(signedData, server);
        if( encryptedData == null ) {
            return resp;
        }

        LanroTiaClient client = LanroTiaClient.getInstance();
        // The same server name selects both the URL here and the certificates used in encryptData
        // and verifyData, so all three refer to one environment.
        ServerResponse response = client.postJsonData(context,
                SignatureServerConfig.getJsonUsageURL(server),
                encryptedData);

        // A missing response or one that isOk rejects ends the call before any decryption is
        // attempted.
        if(response == null || !response.isOk()) {
            return resp;
        }

        String responseJws = decryptData(response.getResponse());
        if( responseJws == null ) {
            return resp;
        }

        // Holds the verified JWS payload, which is the plaintext reply; null means the JWS could
        // not be parsed or its signature did not check.
        resp.response = verifyData(responseJws, server);
        if( resp.response == null ) {
            return resp;
        }
        resp.success = true;

        return resp;
    }

    /**
     * Loads the signing certificate for the same server name used to send, parses the compact JWS,
     * and checks its signature against that certificate. The payload is returned only after both
     * checks pass. Any exception is logged and turned into null, so callers need only a null
     * check.
     */
    private static String verifyData(String jwsData, String server) {
        try {
            X509Certificate sigcert = GetServerSigCert(server);
            if( sigcert == null ) {
                return null;
            }

            JwsSignature jws = new JwsSignature();
            if( !jws.parse(jwsData)) {
               LOGGER.error("error parse response jws");
               return null;
            }

            if( !jws.verify(sigcert)) {
                LOGGER.error("error verify response jws signature");
                return null;
            }

            return jws.payload;
        } catch (Exception ex) {
            LOGGER.error("exception in verifyData", ex);
        }

        return null;
    }

    /**
     * Decrypts in two stages. The wrapped key bytes from getDataToDecrypt are RSA-decrypted by
     * KeystoreUtil under alias "JsonEncryptionKey". The resulting key bytes go back into
     * decryptWithkey to decrypt the content, and the output is read as UTF-8 text.
     */
    private static String decryptData(String jweData) {

        try {
            JweEncryption jwe = new JweEncryption();
            if( !jwe.parse(jweData)) {
                LOGGER.error("error parse encrypted data");
                return null;
            }

            byte[] toDecrypt = jwe.getDataToDecrypt();
            if( toDecrypt == null ) {
                LOGGER.error("error data to decrypt is null");
                return null;
            }

            // Maps the JWE alg header to a JCA cipher transformation. For example, RSA_OAEP_256
            // gives OAEP with SHA-256 and RSA_OAEP gives OAEP with SHA-1. Any other alg falls back
            // to this PKCS#1 v1.5 default.
            String alg = "RSA/ECB/PKCS1Padding";
            if( JoseAlg.RSA_OAEP_256 == jwe.getAlg()) {
                alg = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
            }
            else if( JoseAlg.RSA_OAEP == jwe.getAlg()) {
                alg = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
            }

            // The bytes returned here are the content key for decryptWithkey, not the decrypted
            // message.
            byte[] decrypted = KeystoreUtil.decryptWithKeystore("JsonEncryptionKey", toDecrypt, alg);
            if( decrypted == null ) {
                LOGGER.error("error decrypted key is null");
                return null;
            }

            byte[] result = jwe.decryptWithkey(decrypted);
            if(result == null ) {
                LOGGER.error("error jew decrypted result is null");
                return null;
            }

            String decryptedData = new String(result, StandardCharsets.UTF_8);

            return decryptedData;
        } catch (Exception ex) {
            LOGGER.error("exception in jwe", ex);
        }

        return null;
    }

    /**
     * Encrypts the signed JWS string to the server's encryption certificate and serializes the JWE
     * with toString; any exception from loading or encrypting is logged and returns null.
     */
    private static String encryptData(String payload, String server) {

        try {
            X509Certificate enccert = GetServerEncCert(server);

            JweEncryption jwe = new JweEncryption();
            if( !jwe.encrypt(payload, enccert)) {
                LOGGER.error("error encrypt data for server");
                return null;
            }

            String encryptedData = jwe.toString();

            return encryptedData;

        } catch (Exception ex) {
                LOGGER.error("exception in jwe", ex);
        }

        return null;
    }

    /**
     * Builds a JWS with protected header alg RS256 and kid "signingkey". It signs the input from
     * getToBeSigned with the keystore key "JsonSignatureKey", attaches the signature and returns
     * the serialized form.
     */
    private static String signData(String payload) {

        try {
            JwsSignature jws = new JwsSignature();
            // Header fields and payload must be set before getToBeSigned, because under the JWS
            // standard the signing input is derived from the encoded protected header and payload.
            jws.protectedHeader.alg = JoseAlg.RS256;
            jws.protectedHeader.kid = "signingkey";
            jws.payload = payload;

            byte[] tbs = jws.getToBeSigned();
            // The keystore alias is fixed; if signing throws, the catch below logs it and the
            // whole send fails with success false.
            byte[] sig = KeystoreUtil.signWithKey("JsonSignatureKey", tbs);
            jws.setSignature(sig);

            String signedData = jws.getSignedData();
            // A null or empty serialization counts as failure, so no unsigned text is ever passed
            // on to encryption.
            if( signedData == null || signedData.isEmpty()) {
                LOGGER.error("error signed data is empty");
                return null;
            }

            return signedData;
        } catch (Exception ex) {
            LOGGER.error("exception in jws", ex);
        }

        return null;
    }

    /**
     * Only Server.PRODUCTION and "automatic" (case-insensitive) pick the production certificate.
     * Every other server name gets the test certificate. Any failure, including a null server, is
     * logged and returns null.
     */
    private static X509Certificate GetServerEncCert(String server) {
        // Stays null if any step below throws, so the catch path returns null.
        X509Certificate cert = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            byte[] decodedCert = null;

            if(server.equalsIgnoreCase(Server.PRODUCTION) ||
                    server.equalsIgnoreCase("automatic")) {
                decodedCert = Base64.decode(PROD_SERVER_ENCCERT);
            }
            else {
                decodedCert = Base64.decode(TEST_SERVER_ENCCERT);
            }

            // The decoded bytes are parsed by the X.509 CertificateFactory; the cast relies on
            // that factory producing X509Certificate instances.
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodedCert));

        } catch (Exception ex) {
            LOGGER.error("error loading server enc cert", ex);
        }

        return cert;
    }

    /**
     * Picks the signing certificate with the same name rule as GetServerEncCert: production or
     * "automatic", case-insensitive, versus the test certificate for anything else. A null server
     * throws inside the try, which is logged and returns null, so verifyData fails cleanly.
     */
    private static X509Certificate GetServerSigCert(String server) {
        X509Certificate cert = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            byte[] decodedCert = null;

            if(server.equalsIgnoreCase(Server.PRODUCTION) ||
                    server.equalsIgnoreCase("automatic")) {
                decodedCert = Base64.decode(PROD_SERVER_SIGCERT);
            }
            else {
                decodedCert = Base64.decode(TEST_SERVER_SIGCERT);
            }

            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodedCert));

        } catch (Exception ex) {
            LOGGER.error("error loading server sig cert", ex);
        }

        return cert;
    }

    /**
     * Base64 body of the test signing certificate, used by GetServerSigCert for every
     * non-production server name; the line breaks are part of the string and are passed to
     * Base64.decode as they are.
     */
    private static final String TEST_SERVER_SIGCERT = "MIIFTzCCAzegAwIBAgIELh8o6TANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" +
            "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n" +
            "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPYS1zaWduLWxp\n" +
            "Z2h0LTA3MRgwFgYDVQQDDA9hLXNpZ24tbGlnaHQtMDcwHhcNMjAwODA1MTUwMzA3\n" +
            "WhcNMjUwODA1MTUwMzA3WjCBxTELMAkGA1UEBhMCQVQxFTATBgNVBAoMDEEtVHJ1\n" +
            "c3QgR21iSDErMCkGA1UEAwwiTW9iU2lnU2VydmVyIFRhbkFwcCBUZXN0IFNpZ25h\n" +
            "dHVyZTEXMBUGA1UEBAwOVGVzdCBTaWduYXR1cmUxHDAaBgNVBCoME01vYlNpZ1Nl\n" +
            "cnZlciBUYW5BcHAxFTATBgNVBAUTDDQwNTM0MzMzMjI4NDETMBEGA1UECAwKU29t\n" +
            "ZS1TdGF0ZTEPMA0GA1UEBwwGVmllbm5hMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD\n" +
            "QgAEwDHFcQZ5lfi4Ttm2EbbgGZY123bC6Co1+B0/l6vgeSgKGAe8h0K96MqAmU8Y\n" +
            "4bobE4kk2a5yrrbqqS+DKmQtGaOCAUgwggFEMHQGCCsGAQUFBwEBBGgwZjA7Bggr\n" +
            "BgEFBQcwAoYvaHR0cDovL3d3dy5hLXRydXN0LmF0L2NlcnRzL2Etc2lnbi1saWdo\n" +
            "dC0wNy5jcnQwJwYIKwYBBQUHMAGGG2h0dHA6Ly9vY3NwLmEtdHJ1c3QuYXQvb2Nz\n" +
            "cDATBgNVHSMEDDAKgAhJR5gaEQC10jARBgNVHQ4ECgQITHb5FEC0olMwDgYDVR0P\n" +
            "AQH/BAQDAgSwMAkGA1UdEwQCMAAwTQYDVR0gBEYwRDBCBgYqKAARAQkwODA2Bggr\n" +
            "BgEFBQcCARYqaHR0cDovL3d3dy5hLXRydXN0LmF0L2RvY3MvY3AvYS1zaWduLWxp\n" +
            "Z2h0MDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly9jcmwuYS10cnVzdC5hdC9jcmwv\n" +
            "YS1zaWduLWxpZ2h0LTA3MA0GCSqGSIb3DQEBCwUAA4ICAQAlrD73KH0ySpRceDRY\n" +
            "yJ9RkyPL04DP9BdjPAFuHtN7AcXjYN10l+raPtXX50FHgHi0EIchj2O5wJt4AN4v\n" +
            "5PHsowJ0oK0xsnJHy4OjvF9pKsmIOSBZFwemAukbriICAGpRRdvIwfT5j+Tcbv2i\n" +
            "BNRAdOt+WZQwGf9BDsVsJT908p/Bh5N7Koh6QboZnlXQuUhaKlkrZYYzvNomU2EP\n" +
            "x+kqL3nwCfgZD88AqNrANmMgcR4dEt4vHW0WhB/4ZYIa0REWbX2/T2k+sW+XiZfP\n" +
            "PTjKhByAmlxc2xwoaH8u8Rbwz9Em40N8ZViF44AxH+tliY3JTsxRBso/Ql5QtT0j\n" +
            "by8qmX7NoltPoHbR/CHHDZhu/lFDrfWPIfj30BjgacpkXLCWjZV03qMG5SatsEhP\n" +
            "vREp5g7o197EEsnK6zZBI9cm67/HeT5zSlKJ4kt2MdtypCvN7/G0WgxnWESusVYY\n" +
            "KmeUzDsutDFLbIoWQwHw15rggJK0A37P+etras1neogHGItDYPDu47gsgjWCrmi4\n" +
            "BRnAHsKgqza7D1bQSfoZWMnrvk30Eol6qo2cZkbvyI/4SJFR0Q3GfF9xAu7bAx3R\n" +
            "ZlgRKKnrx9X9XiEgRKwHGdruZ1v2XeAsKHOFtnX/4AJqx9E7d7IIk7Tnxbi9aOfg\n" +
            "c0ow9/3wCc37k3xk6TdKL2H/Dg==";

    /**
     * Base64 body of the test encryption certificate, used by GetServerEncCert for every
     * non-production server name when encrypting outgoing requests.
     */
    private static final String TEST_SERVER_ENCCERT = "MIIFPDCCAySgAwIBAgIELBGfuzANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" +
            "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n" +
            "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPYS1zaWduLWxp\n" +
            "Z2h0LTA3MRgwFgYDVQQDDA9hLXNpZ24tbGlnaHQtMDcwHhcNMjAwODA1MTUxMDE2\n" +
            "WhcNMjUwODA1MTUxMDE2WjCBsjELMAkGA1UEBhMCQVQxFTATBgNVBAoMDEEtVHJ1\n" +
            "c3QgR21iSDEsMCoGA1UEAwwjTW9iU2lnU2VydmVyIFRhbkFwcCBUZXN0IEVuY3J5\n" +
            "cHRpb24xGDAWBgNVBAQMD1Rlc3QgRW5jcnlwdGlvbjEcMBoGA1UEKgwTTW9iU2ln\n" +
            "U2VydmVyIFRhbkFwcDEVMBMGA1UEBRMMNjIwNzU4MDI4MzQzMQ8wDQYDVQQIDAZW\n" +
            "aWVubmEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATyK1ACyZOtGdc6mep0YMH1\n" +
            "ToUHlQOuS1xcay7ZU4WuLroBoBMkYbx2gc01n0rVqPkRrasSX0XpfPN0C5ieWUSP\n" +
            "o4IBSDCCAUQwdAYIKwYBBQUHAQEEaDBmMDsGCCsGAQUFBzAChi9odHRwOi8vd3d3\n" +
            "LmEtdHJ1c3QuYXQvY2VydHMvYS1zaWduLWxpZ2h0LTA3LmNydDAnBggrBgEFBQcw\n" +
            "AYYbaHR0cDovL29jc3AuYS10cnVzdC5hdC9vY3NwMBMGA1UdIwQMMAqACElHmBoR\n" +
            "ALXSMBEGA1UdDgQKBAhHe6sCmL1C0DAOBgNVHQ8BAf8EBAMCBLAwCQYDVR0TBAIw\n" +
            "ADBNBgNVHSAERjBEMEIGBiooABEBCTA4MDYGCCsGAQUFBwIBFipodHRwOi8vd3d3\n" +
            "LmEtdHJ1c3QuYXQvZG9jcy9jcC9hLXNpZ24tbGlnaHQwOgYDVR0fBDMwMTAvoC2g\n" +
            "K4YpaHR0cDovL2NybC5hLXRydXN0LmF0L2NybC9hLXNpZ24tbGlnaHQtMDcwDQYJ\n" +
            "KoZIhvcNAQELBQADggIBAFQ1ncrjYZ91Btv1dQhw3lEZwm8yCbCRXB2BpPU2nJSG\n" +
            "BDNOee55M6DSRcvNdtfwJFPGgcFnpANGjmNociKzHJNxsxg5mxaspnwQOucHDOpf\n" +
            "oael2YQVrrHz2LP+uajVrU03aBJbtP13pvAFSefK8CLkCwSDOIowHL8PeIbeODIz\n" +
            "ypcZKAYTvrKmwOQyPHY3GVXiHVvQZsd30DuGjJsnm2pp9jsTM7aiTBW4jrMSiF4q\n" +
            "aoP/fjebSbQZgp3oGS4ZGuEJR1lIgrbK7KU4LzHqf9oY1d4HnWrqil0wRaNIX21v\n" +
            "z2rjhmuNY/W6B7EyqgIFQmiky78i5u/T4mjCXK/g6eWFsSJcXhOqN+z2DRsr5L2U\n" +
            "q09L6idQfmOwfCIDT9lnXRInnJFZzP2jeZgngzhSEegW24e/5HbhQsA7pd7B5rDu\n" +
            "vzQQ5mx84IjOJF8kS5946bBe7HXybrJxzAOwRpQfD94f8nqIA79bUTXyyCZSoZ0u\n" +
            "ioYTXJgcalgSMWnWgxxUiP05M/k5vCVODAQpqVAhq6NEci1uihYjFCSGdM4/HC6X\n" +
            "lc1gstxrhh0LhqiM8Hd0Bhq/5AqmS9MGV/wIK+ad/GiUOwEjg7qjVODYNGZahhue\n" +
            "TslDzrDq+lH9BGhXQ2iCqLkeZtnzkqD1uUWRRNMzHyVqxSi/O0TjYmjcxIKYLlZn";

    /**
     * Used by the two certificate loaders when the server name is production or "automatic"; the
     * text is Base64-decoded and then parsed as X.509, and any failure there returns null.
     */
    private static final String PROD_SERVER_SIGCERT = "missing";
    private static final String PROD_SERVER_ENCCERT = "missing";
}
