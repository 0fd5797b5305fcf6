/*
 * Encrypts a small JSON command with JweEncryption 24 times, each time to the same self-signed
 * P-256 certificate, and checks that Nimbus's ECDHDecrypter recovers the exact payload. It holds
 * the certificate's private key and parses the compact string from toString. The certificate is
 * signed by its own key, and its validity runs from one minute before the test to one hour after,
 * so encrypt sees a currently valid certificate.
 */
package at.lanrotia.mobsig.library.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.ECDHDecrypter;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** The JWE that JsonComUtil sends to the server's EC encryption certificate, read by a standard JOSE receiver. */
public class JweEncryptionTest {

    @Test
    public void ecdhEsMessageDecryptsAtAStandardReceiverWhateverTheSharedSecret() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair server = generator.generateKeyPair();
        X500Name name = new X500Name("CN=encryption");
        // Issuer and subject are both CN=encryption, the serial is 1 and the key signs its own
        // certificate, so no CA is involved.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                        new Date(System.currentTimeMillis() + 3600000), name, server.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(server.getPrivate())));

        // each message has a new ephemeral key, so about half of the shared secrets have their top bit set
        for (int i = 0; i < 24; i++) {
            JweEncryption jwe = new JweEncryption();
            // encrypt reports success as a boolean; toString must yield the JOSE compact form, or
            // JWEObject.parse below throws.
            assertTrue(jwe.encrypt("{\"commandName\":\"SignatorInfo\"}", cert));
            JWEObject received = JWEObject.parse(jwe.toString());
            // If the derived key differs from the sender's, decrypt throws rather than returning a
            // wrong payload.
            received.decrypt(new ECDHDecrypter((ECPrivateKey) server.getPrivate()));
            assertEquals("{\"commandName\":\"SignatorInfo\"}", received.getPayload().toString());
        }
    }
}
