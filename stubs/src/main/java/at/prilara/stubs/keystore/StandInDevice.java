// Stand-in for the Android key store (the device part Robolectric doesn't give): the device facts
// a TEE writes into an attestation (boot state, OS version, patch levels, calling application).
package at.prilara.stubs.keystore;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in device: a locked device with a verified boot (the state of a normal retail phone),
 * the OS version and patch level of the Android release Robolectric runs, and the application the
 * key belongs to. Tests may change the boot state to see how the app reacts to an unlocked
 * bootloader.
 */
final class StandInDevice {

    /** RootOfTrust.verifiedBootState values. */
    static final int BOOT_VERIFIED = 0;
    static final int BOOT_SELF_SIGNED = 1;
    static final int BOOT_UNVERIFIED = 2;
    static final int BOOT_FAILED = 3;

    private static final StandInDevice INSTANCE = new StandInDevice();

    private volatile boolean deviceLocked = true;
    private volatile int verifiedBootState = BOOT_VERIFIED;

    private volatile String packageNameOverride;
    private volatile long versionCodeOverride;
    private volatile List<byte[]> signatureDigestsOverride;

    private StandInDevice() {
    }

    static StandInDevice get() {
        return INSTANCE;
    }

    void setRootOfTrust(boolean locked, int bootState) {
        this.deviceLocked = locked;
        this.verifiedBootState = bootState;
    }

    void setApplication(String packageName, long versionCode, List<byte[]> signatureDigests) {
        this.packageNameOverride = packageName;
        this.versionCodeOverride = versionCode;
        this.signatureDigestsOverride = signatureDigests;
    }

    /**
     * RootOfTrust: the digest of the key that verified the boot image, the lock state, the boot
     * state and the digest of the verified boot data.
     */
    ASN1Sequence rootOfTrust() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(sha256("stand-in verified boot key")));
        v.add(ASN1Boolean.getInstance(deviceLocked));
        v.add(new ASN1Enumerated(verifiedBootState));
        v.add(new DEROctetString(sha256("stand-in vbmeta digest")));
        return new DERSequence(v);
    }

    /** OS version as MMmmss, e.g. 150000 for Android 15. */
    int osVersion() {
        int major = 15;
        int minor = 0;
        int sub = 0;
        try {
            String[] parts = Build.VERSION.RELEASE.split("\\.");
            major = Integer.parseInt(parts[0]);
            if (parts.length > 1) minor = Integer.parseInt(parts[1]);
            if (parts.length > 2) sub = Integer.parseInt(parts[2]);
        } catch (Throwable ignored) {
            // no usable release string (e.g. outside Robolectric): Android 15
        }
        return major * 10000 + minor * 100 + sub;
    }

    /** OS patch level as YYYYMM. */
    int osPatchLevel() {
        return securityPatch() / 100;
    }

    /** Vendor patch level as YYYYMMDD. */
    int vendorPatchLevel() {
        return securityPatch();
    }

    /** Boot patch level as YYYYMMDD. */
    int bootPatchLevel() {
        return securityPatch();
    }

    /** Build.VERSION.SECURITY_PATCH ("YYYY-MM-DD") as YYYYMMDD. */
    private static int securityPatch() {
        try {
            String patch = Build.VERSION.SECURITY_PATCH;
            if (patch != null && patch.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return Integer.parseInt(patch.replace("-", ""));
            }
        } catch (Throwable ignored) {
            // android.os.Build unusable outside Robolectric
        }
        return 20240905;
    }

    /**
     * AttestationApplicationId, DER encoded:
     * <pre>
     * AttestationApplicationId ::= SEQUENCE {
     *     package_infos      SET OF AttestationPackageInfo,
     *     signature_digests  SET OF OCTET_STRING }
     * AttestationPackageInfo ::= SEQUENCE { package_name OCTET_STRING, version INTEGER }
     * </pre>
     * The package is the one set with {@link AndroidKeyStoreProvider#setAttestationApplication}, or
     * else the running application. Null if neither is known.
     */
    byte[] attestationApplicationId() {
        String packageName = packageNameOverride;
        long versionCode = versionCodeOverride;
        List<byte[]> digests = signatureDigestsOverride;
        if (packageName == null) {
            try {
                Application app = android.app.ActivityThread.currentApplication();
                if (app != null) {
                    packageName = app.getPackageName();
                    digests = new ArrayList<>();
                    try {
                        @SuppressWarnings("deprecation")
                        PackageInfo info = app.getPackageManager()
                                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                        versionCode = info.getLongVersionCode();
                        @SuppressWarnings("deprecation")
                        Signature[] signatures = info.signatures;
                        if (signatures != null) {
                            for (Signature signature : signatures) {
                                digests.add(sha256(signature.toByteArray()));
                            }
                        }
                    } catch (Throwable ignored) {
                        // package unknown to the package manager: name only
                    }
                }
            } catch (Throwable ignored) {
                // no Android application around (plain JVM)
            }
        }
        if (packageName == null) {
            return null;
        }
        ASN1EncodableVector packageInfo = new ASN1EncodableVector();
        packageInfo.add(new DEROctetString(packageName.getBytes(StandardCharsets.UTF_8)));
        packageInfo.add(new ASN1Integer(versionCode));
        ASN1EncodableVector signatureDigests = new ASN1EncodableVector();
        if (digests != null) {
            for (byte[] digest : digests) {
                signatureDigests.add(new DEROctetString(digest));
            }
        }
        ASN1EncodableVector id = new ASN1EncodableVector();
        id.add(new DERSet(new DERSequence(packageInfo)));
        id.add(new DERSet(signatureDigests));
        try {
            return new DERSequence(id).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
