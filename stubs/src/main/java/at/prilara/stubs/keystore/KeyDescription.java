// Stand-in for the Android key store (the device part Robolectric doesn't give): the Android key
// attestation extension a TEE-backed KeyMint would put into the leaf certificate of a key.
package at.prilara.stubs.keystore;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Builds the KeyDescription of Android key attestation (extension OID 1.3.6.1.4.1.11129.2.1.17),
 * following the public schema:
 *
 * <pre>
 * KeyDescription ::= SEQUENCE {
 *     attestationVersion         INTEGER,            -- 300 (KeyMint 3, Android 14/15)
 *     attestationSecurityLevel   SecurityLevel,      -- TrustedEnvironment (1)
 *     keyMintVersion             INTEGER,            -- 300
 *     keyMintSecurityLevel       SecurityLevel,      -- TrustedEnvironment (1)
 *     attestationChallenge       OCTET STRING,       -- the challenge of the KeyGenParameterSpec
 *     uniqueId                   OCTET STRING,       -- empty (not requested)
 *     softwareEnforced           AuthorizationList,  -- what keystore2 enforces
 *     hardwareEnforced           AuthorizationList } -- what the TEE enforces
 * RootOfTrust ::= SEQUENCE { verifiedBootKey OCTET STRING, deviceLocked BOOLEAN,
 *     verifiedBootState ENUMERATED, verifiedBootHash OCTET STRING }
 * </pre>
 *
 * Of the AuthorizationList entries ([tag] EXPLICIT) only the one the app reads is written: the
 * RootOfTrust of the TEE; the software list stays empty.
 */
final class KeyDescription {

    static final ASN1ObjectIdentifier OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");

    static final int ATTESTATION_VERSION = 300;
    static final int KEYMINT_VERSION = 300;
    static final int SECURITY_LEVEL_TRUSTED_ENVIRONMENT = 1;

    // AuthorizationList tag (the tag number of the KeyMint Tag, without its type bits).
    static final int TAG_ROOT_OF_TRUST = 704;

    private KeyDescription() {
    }

    /**
     * The KeyDescription of a key pair generated in the TEE with the given challenge.
     *
     * @param device the root of trust
     */
    static ASN1Sequence build(byte[] challenge, StandInDevice device) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(ATTESTATION_VERSION));
        v.add(new ASN1Enumerated(SECURITY_LEVEL_TRUSTED_ENVIRONMENT));
        v.add(new ASN1Integer(KEYMINT_VERSION));
        v.add(new ASN1Enumerated(SECURITY_LEVEL_TRUSTED_ENVIRONMENT));
        v.add(new DEROctetString(challenge == null ? new byte[0] : challenge));
        v.add(new DEROctetString(new byte[0]));
        v.add(new DERSequence());
        v.add(new DERSequence(new DERTaggedObject(true, TAG_ROOT_OF_TRUST, device.rootOfTrust())));
        return new DERSequence(v);
    }
}
