// Stand-in for the Android key store (the device part Robolectric doesn't give): the Android key
// attestation extension a TEE-backed KeyMint would put into the leaf certificate of a key.
package at.prilara.stubs.keystore;

import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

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
 * Every AuthorizationList entry is [tag] EXPLICIT, in ascending tag order; the values use the
 * KeyMint enumerations (Algorithm, Digest, PaddingMode, EcCurve, KeyPurpose, KeyOrigin,
 * HardwareAuthenticatorType).
 */
final class KeyDescription {

    static final ASN1ObjectIdentifier OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");

    static final int ATTESTATION_VERSION = 300;
    static final int KEYMINT_VERSION = 300;
    static final int SECURITY_LEVEL_SOFTWARE = 0;
    static final int SECURITY_LEVEL_TRUSTED_ENVIRONMENT = 1;

    // AuthorizationList tags (the tag number of the KeyMint Tag, without its type bits).
    static final int TAG_PURPOSE = 1;
    static final int TAG_ALGORITHM = 2;
    static final int TAG_KEY_SIZE = 3;
    static final int TAG_BLOCK_MODE = 4;
    static final int TAG_DIGEST = 5;
    static final int TAG_PADDING = 6;
    static final int TAG_EC_CURVE = 10;
    static final int TAG_RSA_PUBLIC_EXPONENT = 200;
    static final int TAG_RSA_OAEP_MGF_DIGEST = 203;
    static final int TAG_ACTIVE_DATETIME = 400;
    static final int TAG_ORIGINATION_EXPIRE_DATETIME = 401;
    static final int TAG_USAGE_EXPIRE_DATETIME = 402;
    static final int TAG_USAGE_COUNT_LIMIT = 405;
    static final int TAG_NO_AUTH_REQUIRED = 503;
    static final int TAG_USER_AUTH_TYPE = 504;
    static final int TAG_AUTH_TIMEOUT = 505;
    static final int TAG_ALLOW_WHILE_ON_BODY = 506;
    static final int TAG_TRUSTED_USER_PRESENCE_REQUIRED = 507;
    static final int TAG_TRUSTED_CONFIRMATION_REQUIRED = 508;
    static final int TAG_UNLOCKED_DEVICE_REQUIRED = 509;
    static final int TAG_CREATION_DATETIME = 701;
    static final int TAG_ORIGIN = 702;
    static final int TAG_ROOT_OF_TRUST = 704;
    static final int TAG_OS_VERSION = 705;
    static final int TAG_OS_PATCHLEVEL = 706;
    static final int TAG_ATTESTATION_APPLICATION_ID = 709;
    static final int TAG_VENDOR_PATCHLEVEL = 718;
    static final int TAG_BOOT_PATCHLEVEL = 719;

    // KeyMint enumerations.
    static final int KM_ALGORITHM_RSA = 1;
    static final int KM_ALGORITHM_EC = 3;
    static final int KM_ORIGIN_GENERATED = 0;
    static final int KM_ORIGIN_IMPORTED = 2;

    private KeyDescription() {
    }

    /**
     * The KeyDescription of a key pair generated in the TEE with the given parameters.
     *
     * @param device OS version, patch levels, root of trust and calling application
     */
    static ASN1Sequence build(KeyParams p, byte[] challenge, StandInDevice device) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(ATTESTATION_VERSION));
        v.add(new ASN1Enumerated(SECURITY_LEVEL_TRUSTED_ENVIRONMENT));
        v.add(new ASN1Integer(KEYMINT_VERSION));
        v.add(new ASN1Enumerated(SECURITY_LEVEL_TRUSTED_ENVIRONMENT));
        v.add(new DEROctetString(challenge == null ? new byte[0] : challenge));
        v.add(new DEROctetString(new byte[0]));
        v.add(softwareEnforced(p, device));
        v.add(hardwareEnforced(p, device));
        return new DERSequence(v);
    }

    /** What keystore2 (the Android side, not the TEE) enforces. */
    private static ASN1Sequence softwareEnforced(KeyParams p, StandInDevice device) {
        AuthList list = new AuthList();
        if (p.keyValidityStart != null) {
            list.put(TAG_ACTIVE_DATETIME, new ASN1Integer(p.keyValidityStart.getTime()));
        }
        if (p.keyValidityForOriginationEnd != null) {
            list.put(TAG_ORIGINATION_EXPIRE_DATETIME, new ASN1Integer(p.keyValidityForOriginationEnd.getTime()));
        }
        if (p.keyValidityForConsumptionEnd != null) {
            list.put(TAG_USAGE_EXPIRE_DATETIME, new ASN1Integer(p.keyValidityForConsumptionEnd.getTime()));
        }
        if (p.maxUsageCount > 0) {
            list.put(TAG_USAGE_COUNT_LIMIT, new ASN1Integer(p.maxUsageCount));
        }
        if (p.unlockedDeviceRequired) {
            list.put(TAG_UNLOCKED_DEVICE_REQUIRED, DERNull.INSTANCE);
        }
        list.put(TAG_CREATION_DATETIME, new ASN1Integer(p.creationDate.getTime()));
        byte[] applicationId = device.attestationApplicationId();
        if (applicationId != null) {
            list.put(TAG_ATTESTATION_APPLICATION_ID, new DEROctetString(applicationId));
        }
        return list.toSequence();
    }

    /** What the TEE enforces: the key's own properties, its user authentication and the device state. */
    private static ASN1Sequence hardwareEnforced(KeyParams p, StandInDevice device) {
        AuthList list = new AuthList();
        list.put(TAG_PURPOSE, intSet(purposes(p.purposes)));
        boolean rsa = KeyProperties.KEY_ALGORITHM_RSA.equalsIgnoreCase(p.algorithm);
        list.put(TAG_ALGORITHM, new ASN1Integer(rsa ? KM_ALGORITHM_RSA : KM_ALGORITHM_EC));
        list.put(TAG_KEY_SIZE, new ASN1Integer(p.keySize));
        List<Integer> digests = codes(p.digests, KeyDescription::digest);
        if (!digests.isEmpty()) {
            list.put(TAG_DIGEST, intSet(digests));
        }
        List<Integer> paddings = new ArrayList<>(codes(p.encryptionPaddings, KeyDescription::encryptionPadding));
        paddings.addAll(codes(p.signaturePaddings, KeyDescription::signaturePadding));
        if (!paddings.isEmpty()) {
            list.put(TAG_PADDING, intSet(paddings));
        }
        if (p.ecCurve != null) {
            list.put(TAG_EC_CURVE, new ASN1Integer(ecCurve(p.ecCurve)));
        }
        if (p.rsaPublicExponent != null) {
            list.put(TAG_RSA_PUBLIC_EXPONENT, new ASN1Integer(p.rsaPublicExponent));
        }
        List<Integer> mgfDigests = codes(p.mgf1Digests, KeyDescription::digest);
        if (!mgfDigests.isEmpty()) {
            list.put(TAG_RSA_OAEP_MGF_DIGEST, intSet(mgfDigests));
        }
        if (p.userAuthenticationRequired) {
            // HardwareAuthenticatorType: PASSWORD = 1, FINGERPRINT (biometric) = 2, the same bits
            // as KeyProperties.AUTH_DEVICE_CREDENTIAL and AUTH_BIOMETRIC_STRONG.
            list.put(TAG_USER_AUTH_TYPE, new ASN1Integer(p.userAuthenticationType));
            if (p.userAuthenticationValidityDurationSeconds > 0) {
                list.put(TAG_AUTH_TIMEOUT, new ASN1Integer(p.userAuthenticationValidityDurationSeconds));
            }
            if (p.userAuthenticationValidWhileOnBody) {
                list.put(TAG_ALLOW_WHILE_ON_BODY, DERNull.INSTANCE);
            }
        } else {
            list.put(TAG_NO_AUTH_REQUIRED, DERNull.INSTANCE);
        }
        if (p.userPresenceRequired) {
            list.put(TAG_TRUSTED_USER_PRESENCE_REQUIRED, DERNull.INSTANCE);
        }
        if (p.userConfirmationRequired) {
            list.put(TAG_TRUSTED_CONFIRMATION_REQUIRED, DERNull.INSTANCE);
        }
        list.put(TAG_ORIGIN, new ASN1Integer(
                p.origin == KeyProperties.ORIGIN_IMPORTED ? KM_ORIGIN_IMPORTED : KM_ORIGIN_GENERATED));
        list.put(TAG_ROOT_OF_TRUST, device.rootOfTrust());
        list.put(TAG_OS_VERSION, new ASN1Integer(device.osVersion()));
        list.put(TAG_OS_PATCHLEVEL, new ASN1Integer(device.osPatchLevel()));
        list.put(TAG_VENDOR_PATCHLEVEL, new ASN1Integer(device.vendorPatchLevel()));
        list.put(TAG_BOOT_PATCHLEVEL, new ASN1Integer(device.bootPatchLevel()));
        return list.toSequence();
    }

    /** KeyProperties.PURPOSE_* bits to KeyPurpose values. */
    private static List<Integer> purposes(int bits) {
        List<Integer> out = new ArrayList<>();
        if ((bits & KeyProperties.PURPOSE_ENCRYPT) != 0) out.add(0);
        if ((bits & KeyProperties.PURPOSE_DECRYPT) != 0) out.add(1);
        if ((bits & KeyProperties.PURPOSE_SIGN) != 0) out.add(2);
        if ((bits & KeyProperties.PURPOSE_VERIFY) != 0) out.add(3);
        if ((bits & KeyProperties.PURPOSE_WRAP_KEY) != 0) out.add(5);
        if ((bits & KeyProperties.PURPOSE_AGREE_KEY) != 0) out.add(6);
        if ((bits & KeyProperties.PURPOSE_ATTEST_KEY) != 0) out.add(7);
        return out;
    }

    private static int digest(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
            case "NONE": return 0;
            case "MD5": return 1;
            case "SHA-1": return 2;
            case "SHA-224": return 3;
            case "SHA-256": return 4;
            case "SHA-384": return 5;
            case "SHA-512": return 6;
            default: return -1;
        }
    }

    private static int encryptionPadding(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
            case "NOPADDING": return 1;
            case "OAEPPADDING": return 2;
            case "PKCS1PADDING": return 4;
            case "PKCS7PADDING": return 64;
            default: return -1;
        }
    }

    private static int signaturePadding(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
            case "PSS": return 3;
            case "PKCS1": return 5;
            default: return -1;
        }
    }

    /** Standard curve name to EcCurve (P_224 = 0, P_256 = 1, P_384 = 2, P_521 = 3). */
    static int ecCurve(String curve) {
        switch (curve) {
            case "secp224r1": return 0;
            case "secp256r1": return 1;
            case "secp384r1": return 2;
            case "secp521r1": return 3;
            default: return -1;
        }
    }

    private static List<Integer> codes(String[] names, java.util.function.ToIntFunction<String> map) {
        List<Integer> out = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                int code = map.applyAsInt(name);
                if (code >= 0 && !out.contains(code)) {
                    out.add(code);
                }
            }
        }
        return out;
    }

    private static DERSet intSet(List<Integer> values) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int value : values) {
            v.add(new ASN1Integer(BigInteger.valueOf(value)));
        }
        return new DERSet(v);
    }

    /** An AuthorizationList: [tag] EXPLICIT entries, encoded in ascending tag order. */
    private static final class AuthList {
        private final Map<Integer, ASN1Encodable> entries = new TreeMap<>();

        void put(int tag, ASN1Encodable value) {
            entries.put(tag, value);
        }

        ASN1Sequence toSequence() {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (Map.Entry<Integer, ASN1Encodable> e : entries.entrySet()) {
                v.add(new DERTaggedObject(true, e.getKey(), e.getValue()));
            }
            return new DERSequence(v);
        }
    }
}
