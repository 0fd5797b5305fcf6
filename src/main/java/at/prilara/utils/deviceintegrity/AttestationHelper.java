/*
 * Generates an EC signing key in the Android keystore with an attestation challenge, then reads
 * that key's certificate back and decodes its attestation extension with Bouncy Castle to learn
 * the boot state. createKey must run before isAttestationSupported or getBootState, because both
 * read the certificate chain stored under the same alias. Both readers take one path: certificate,
 * extension sequence, the sequence at a fixed index, then the entry tagged KM_TAG_ROOT_OF_TRUST.
 * getBootState then goes on to read the lock flag and boot state value inside that entry. A
 * missing certificate, extension or entry, or an extension that fails to parse, ends in false or
 * NOT_ATTESTED instead of an exception.
 */
package at.prilara.utils.deviceintegrity;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLTaggedObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttestationHelper {

    /**
     * Codes 0 to 3 are matched by parseBootState against the value decoded from the certificate;
     * OTHER covers an unmatched or unreadable value, and NOT_ATTESTED marks missing attestation
     * data.
     */
    public enum BootState {
        VERIFIED(0),
        SELF_SIGNED(1),
        UNVERIFIED(2),
        FAILED(3),
        OTHER(-1),
        NOT_ATTESTED(-2);

        private final int code;

        BootState(int code) {
            this.code = code;
        }
    }

    private final static Logger log = LoggerFactory.getLogger(AttestationHelper.class);

    private final static String KEYSTORE_NAME = "AndroidKeyStore";
    private final static String ALGORITHM = "EC";
    private final static String KEYSTORE_ALIAS = "attestation";
    private static final String KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17";
    private static final int KM_TAG_ROOT_OF_TRUST = 704;
    private static final int TEE_ENFORCED_INDEX = 7;

    public boolean createKey() {
        try {
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256);
            builder.setAttestationChallenge("random".getBytes());
            // Taking the generator from the AndroidKeyStore provider stores the pair under
            // KEYSTORE_ALIAS, which is where getAttestationCertificate later looks.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM, KEYSTORE_NAME);
            keyPairGenerator.initialize(builder.build());
            keyPairGenerator.generateKeyPair();
            return true;
        } catch (Exception e) {
            log.warn("createKey: Creation of attestation key failed", e);
        }

        return false;
    }

    public Boolean isAttestationSupported() {
        boolean attestationSupported = false;

        X509Certificate attestationCert = getAttestationCertificate();
        if (attestationCert == null) {
            log.debug("isAttestationSupported: certificate = null");
            return attestationSupported;
        }
        ASN1Sequence attestationExtensionData = extractAttestationSequence(attestationCert);
        if (attestationExtensionData == null) {
            log.debug("isAttestationSupported: extensionData = null");
            return attestationSupported;
        }
        // The element at TEE_ENFORCED_INDEX is cast to a sequence and flattened into its tagged
        // entries; an empty list counts as unsupported.
        ASN1Encodable[] teeEnforcedEncodables = ((ASN1Sequence)attestationExtensionData.getObjectAt(TEE_ENFORCED_INDEX)).toArray();
        if (teeEnforcedEncodables.length <= 0) {
            log.debug("isAttestationSupported: teeEnforced.length <= 0");
            return attestationSupported;
        }

        // Support means only that an entry with this tag exists; its contents are not decoded
        // here.
        ASN1Primitive verifiedBootState = findAuthorizationListEntry(teeEnforcedEncodables, KM_TAG_ROOT_OF_TRUST);
        if (verifiedBootState == null) {
            log.debug("isAttestationSupported: primitive = null");
            return attestationSupported;
        }
        log.debug("isAttestationSupported: check successful");
        return true;
    }

    /**
     * Takes the same steps as isAttestationSupported, but maps every failed step to NOT_ATTESTED
     * and decodes the found entry.
     */
    public BootState getBootState() {
        X509Certificate attestationCert = getAttestationCertificate();
        if (attestationCert == null) {
            return BootState.NOT_ATTESTED;
        }

        ASN1Sequence attestationExtensionData = extractAttestationSequence(attestationCert);
        if (attestationExtensionData == null) {
            return BootState.NOT_ATTESTED;
        }

        ASN1Encodable[] teeEnforcedEncodables = ((ASN1Sequence)attestationExtensionData.getObjectAt(TEE_ENFORCED_INDEX)).toArray();
        if (teeEnforcedEncodables.length <= 0) {
            return BootState.NOT_ATTESTED;
        }

        ASN1Primitive verifiedBootState = findAuthorizationListEntry(teeEnforcedEncodables, KM_TAG_ROOT_OF_TRUST);
        if (verifiedBootState == null) {
            return BootState.NOT_ATTESTED;
        }

        return getBootStateFromAsn1(verifiedBootState);
    }

    private X509Certificate getAttestationCertificate() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_NAME);
            // The AndroidKeyStore has to be loaded, with null parameters, before its entries can
            // be read.
            keyStore.load(null, null);

            // With no entry under the alias the chain is null, so the indexing throws, the catch
            // below swallows it and null is returned; element 0 is the key's own certificate,
            // which carries the extension.
            Certificate[] certificateChain = keyStore.getCertificateChain(KEYSTORE_ALIAS);
            return (X509Certificate) certificateChain[0];
        }
        catch(Exception e) {
            // no attestation certificate available
        }

        return null;
    }

    /**
     * Expects a sequence with a boolean at position 1 and an enumerated value at position 2; any
     * other primitive gives NOT_ATTESTED. Example: locked with value 0 gives VERIFIED, value 7
     * matches no code and gives OTHER, and a negative value becomes -1, which also gives OTHER.
     */
    private static BootState getBootStateFromAsn1(ASN1Primitive verifiedBootState) {
        if (verifiedBootState instanceof ASN1Sequence) {
            ASN1Sequence rootOfTrustEnc = ((ASN1Sequence) verifiedBootState);

            ASN1Boolean deviceLocked = (ASN1Boolean) rootOfTrustEnc.getObjectAt(1);
            // if device is unlocked, we do not
            // need to check for the correct boot state
            if (!deviceLocked.isTrue()) {
                return BootState.UNVERIFIED;
            }

            ASN1Enumerated verifiedBootStateASN1 = (ASN1Enumerated) rootOfTrustEnc.getObjectAt(2);
            int bootStateCode = getIntegerFromAsn1(verifiedBootStateASN1);
            return parseBootState(bootStateCode);
        }
        return BootState.NOT_ATTESTED;
    }

    /**
     * Callers pass -1 or a non-negative int, so NOT_ATTESTED with code -2 never comes out of this
     * scan.
     */
    private static BootState parseBootState(int intVal) {
        for (BootState state : BootState.values()) {
            if (state.code == intVal) {
                return state;
            }
        }

        return BootState.OTHER;
    }

    /**
     * Returns the value of the first entry whose tag number equals entryTag, or null when none
     * does, including for an empty array. Every element must be a tagged object, since each is
     * cast without a check.
     */
    private static ASN1Primitive findAuthorizationListEntry(ASN1Encodable[] keyDescription, int entryTag) {
        for (ASN1Encodable asn1Encodable : keyDescription) {
            ASN1TaggedObject entry = (ASN1TaggedObject) asn1Encodable;
            int tagNo = entry.getTagNo();
            if (tagNo == entryTag) {
                ASN1Primitive primitive = entry.getLoadedObject();
                // An explicitly tagged entry loads as a DLTaggedObject that wraps the real value,
                // so its base object is unwrapped; otherwise the loaded primitive is the value
                // itself.
                if (primitive instanceof DLTaggedObject) {
                    return ((DLTaggedObject) primitive).getBaseObject().toASN1Primitive();
                } else {
                    return primitive;
                }
            }
        }
        return null;
    }

    private static ASN1Sequence extractAttestationSequence(X509Certificate attestationCert) {
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so decoding takes
        // two passes: one strips the octet string, the other parses its contents as a sequence.
        byte[] extensionBytes = attestationCert.getExtensionValue(KEY_DESCRIPTION_OID);
        if (extensionBytes == null || extensionBytes.length == 0) {
            return null;
        }

        try (ASN1InputStream input = new ASN1InputStream(extensionBytes)) {
            byte[] dataBytes = ((ASN1OctetString) input.readObject()).getOctets();
            try (ASN1InputStream derInput = new ASN1InputStream(dataBytes)) {
                return (ASN1Sequence) derInput.readObject();
            }
        } catch (IOException e) {
            // unparsable extension is treated as missing
        }

        return null;
    }

    /**
     * -1 stands for anything not readable as an int: null, another ASN.1 type, or a value out of
     * range.
     */
    private static int getIntegerFromAsn1(ASN1Encodable ae) {
        if (ae == null) {
            return -1;
        } else if (ae instanceof ASN1Integer) {
            return bigIntegerToInt(((ASN1Integer) ae).getValue());
        } else if (ae instanceof ASN1Enumerated) {
            return bigIntegerToInt(((ASN1Enumerated) ae).getValue());
        } else {
            return -1;
        }
    }

    /**
     * Keeps 0 to Integer.MAX_VALUE and maps everything else to -1, so 2^31 and -5 both give -1 and
     * intValue never truncates.
     */
    private static int bigIntegerToInt(BigInteger bi) {
        if (bi.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0 || bi.compareTo(BigInteger.ZERO) < 0) {
            return -1;
        } else {
            return bi.intValue();
        }
    }
}
