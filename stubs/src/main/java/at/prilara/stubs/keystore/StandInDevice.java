// Stand-in for the Android key store (the device part Robolectric doesn't give): the device facts
// a TEE writes into an attestation (here the boot state).
package at.prilara.stubs.keystore;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The stand-in device: a locked device with a verified boot (the state of a normal retail phone).
 */
final class StandInDevice {

    /** RootOfTrust.verifiedBootState of a verified boot. */
    static final int BOOT_VERIFIED = 0;

    private static final StandInDevice INSTANCE = new StandInDevice();

    private StandInDevice() {
    }

    static StandInDevice get() {
        return INSTANCE;
    }

    /**
     * RootOfTrust: the digest of the key that verified the boot image, the lock state, the boot
     * state and the digest of the verified boot data.
     */
    ASN1Sequence rootOfTrust() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(sha256("stand-in verified boot key")));
        v.add(ASN1Boolean.TRUE);
        v.add(new ASN1Enumerated(BOOT_VERIFIED));
        v.add(new DEROctetString(sha256("stand-in vbmeta digest")));
        return new DERSequence(v);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
