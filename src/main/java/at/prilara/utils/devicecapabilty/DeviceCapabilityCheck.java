package at.prilara.utils.devicecapabilty;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import at.prilara.checklib.AuthCheckStatus;
import at.prilara.checklib.AuthChecks;
import at.prilara.common.AuthSelection;
import at.prilara.common.exception.detail.DeviceIntegrityException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.UnsupportedAuthenticationSelectionException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.utils.AndroidKeyStoreService;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.deviceintegrity.DeviceIntegrityCheck;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks available capabilities of a device that wants to perform user authentication with an EC key pair.
 */
public class DeviceCapabilityCheck {
    private final Context context;
    private final Activity activity;
    private final DeviceIntegrityCheck deviceIntegrityCheck;

    private final Logger log = LoggerFactory.getLogger(DeviceCapabilityCheck.class);
    /**
     * Each message is used as both log text and exception message, so the log and the exception
     * report the same words.
     */
    private final String exceptionAndroidVersionDoesNotSupportPin = "Android Version does not support PIN";
    private final String exceptionPinIsNotEnrolledOnDevice = "PIN is not enrolled on the device";
    private final String exceptionTheComplexityOfThePinIsNotSufficient = "The complexity of the PIN is not sufficient";
    private final String exceptionStrongBiometryIsNotSupportedByTheHardware = "Strong biometry is not supported by the hardware";
    private final String exceptionStrongBiometryIsNotEnrolledByTheDevice = "Strong biometry is not enrolled on the device";

    public DeviceCapabilityCheck(Context context, Activity activity, DeviceIntegrityCheck deviceIntegrityCheck) {
        this.context = context;
        this.activity = activity;
        this.deviceIntegrityCheck = deviceIntegrityCheck;
    }

    /**
     * @param authCheckStatus status.
     * @throws UnsupportedAuthenticationSelectionException Exception.
     */
    public void checkPIN(AuthCheckStatus authCheckStatus) throws UnsupportedAuthenticationSelectionException {
        // The order decides which reason is reported: version first, then enrollment, then
        // complexity. Only the first failing check is logged and thrown.
        if (!authCheckStatus.doesAndroidVersionSupportPIN()) {
            log.warn(exceptionAndroidVersionDoesNotSupportPin);
            throw new UnsupportedAuthenticationSelectionException(exceptionAndroidVersionDoesNotSupportPin);
        }
        if (!authCheckStatus.isLockEnrolledOnDevice()) {
            log.warn(exceptionPinIsNotEnrolledOnDevice);
            throw new UnsupportedAuthenticationSelectionException(exceptionPinIsNotEnrolledOnDevice);
        }
        if (!authCheckStatus.isLockComplexitySufficient()) {
            log.warn(exceptionTheComplexityOfThePinIsNotSufficient);
            throw new UnsupportedAuthenticationSelectionException(exceptionTheComplexityOfThePinIsNotSufficient);
        }
    }

    /**
     * @param authCheckStatus status.
     * @throws UnsupportedAuthenticationSelectionException Exception.
     */
    public void checkBiometry(AuthCheckStatus authCheckStatus) throws UnsupportedAuthenticationSelectionException {
        // Hardware is checked before enrollment, so a device without biometric hardware reports
        // that rather than the missing enrollment.
        if (!authCheckStatus.isStrongBiometrySupportedByHardware()) {
            log.warn(exceptionStrongBiometryIsNotSupportedByTheHardware);
            throw new UnsupportedAuthenticationSelectionException(exceptionStrongBiometryIsNotSupportedByTheHardware);
        }
        if (!authCheckStatus.isStrongBiometryEnrolledOnDevice()) {
            log.warn(exceptionStrongBiometryIsNotEnrolledByTheDevice);
            throw new UnsupportedAuthenticationSelectionException(exceptionStrongBiometryIsNotEnrolledByTheDevice);
        }
    }

    /**
     * Description performs initial check for the following points:
     * <p>
     * <ul>
     *     <li>Bootloader locked</li>
     *     <li>Device not rooted</li>
     *     <li>A {@link AuthSelection} is possible</li>
     *     <li>Attestation supported</li>
     * </ul>
     *
     * @return InitialCheckInfo object
     */
    public InitialCheckInfo performInitialCheck() {
        // Each check fills its own field. A failure is logged and does not stop the later checks,
        // so all four fields are set on return.
        InitialCheckInfo initialCheckInfo = new InitialCheckInfo();


        initialCheckInfo.isBootloaderClosed = deviceIntegrityCheck.bootloaderCheck(false);


        try {
            deviceIntegrityCheck.rootCheck(false);
            initialCheckInfo.isDeviceNotRooted = true;
        } catch (DeviceIntegrityException e) {
            initialCheckInfo.isDeviceNotRooted = false;
            log.warn("performInitialCheck: " + e);
        }


        try {
            // True here means getPreferredAuthSelection can find an AuthSelection, since both rely
            // on the same capability rules.
            performCapabilityChecks();
            initialCheckInfo.isAuthPossible = true;
        } catch (InsufficientCapabilitiesException e) {
            initialCheckInfo.isAuthPossible = false;
            log.warn("performInitialCheck: " + e);
        }

        // This is the same call attestationCheck makes during the extended check.
        try {
            deviceIntegrityCheck.attestationSupportCheck();
            initialCheckInfo.isAttestationSupported = true;
        } catch (DeviceIntegrityException e) {
            initialCheckInfo.isAttestationSupported = false;
            log.warn("performInitialCheck: " + e);
        }

        return initialCheckInfo;
    }


    /**
     * Description performs extended check for the following points:
     * <p>
     * <ul>
     *     <li>Can generate key pair</li>
     *     <li>Can perform user authentication with PIN and biometry</li>
     *     <li>Can create a CSR with a key pair</li>
     *     <li>Can create a attestation</li>
     *     <li>Is attestation valid</li>
     * </ul>
     *
     * @param success when check was successful
     * @param error   when check was unsuccessful
     */
    public void performExtendedCheck(ExtendedCheckSuccess success, ExtendedCheckError error) {
        // Every exit reports through exactly one callback. Fields of steps that never ran stay
        // null.
        ExtendedCheckInfo extendedCheckInfo = new ExtendedCheckInfo();

        // userAuthenticationAndCsrCreationCheck reads the chain under the same "check-binding-key"
        // alias, so both places must change together.
        AndroidKeyStoreService androidKeyStoreService =
                new AndroidKeyStoreService(activity, this, "check-binding-key", "check-binding-cert");

        // set AuthSelection
        AuthSelection preferredAuthSelection = getPreferredAuthSelection();
        // null means performCapabilityChecks failed, so no key is generated.
        if (preferredAuthSelection == null) {
            log.warn("performExtendedCheck: No AuthSelection is available");
            extendedCheckInfo.exception = new Exception("No AuthSelection is available");
            error.error(extendedCheckInfo);
            return;
        }


        KeyPair keyPair;
        try {
            // The 256-bit EC key is generated for the preferred AuthSelection and uses its user
            // authentication timeout.
            log.debug("Preferred AuthSelection = " + preferredAuthSelection);

            // create key pair
            keyPair = androidKeyStoreService.generateKeyPair(
                    256,
                    "EC",
                    true,
                    preferredAuthSelection.getUserAuthTimeout(),
                    "random".getBytes(),
                    preferredAuthSelection);

            extendedCheckInfo.canGenerateKeyPair = true;
        } catch (Exception e) {
            // Any failure ends the check here. The later steps need the key pair, so their fields
            // stay null.
            extendedCheckInfo.canGenerateKeyPair = false;
            extendedCheckInfo.exception = e;
            log.warn("performExtendedCheck: " + e);
            error.error(extendedCheckInfo);
            return;
        }

        // test 1 and 2 : user auth check and CSR creation
        userAuthenticationAndCsrCreationCheck(
                keyPair,
                androidKeyStoreService,
                preferredAuthSelection,
                extendedCheckInfo,
                error,
                () -> {
                    // last test 3 and 4 : attestation cert and its validation
                    attestationCheck(extendedCheckInfo, success, error);
                });
    }

    /**
     * Description: checks for {@link AuthSelection} such as checks for biometry and/or PIN
     *
     * @throws InsufficientCapabilitiesException Description: Thrown if no valid {@link AuthSelection} could be found
     */
    public void performCapabilityChecks() throws InsufficientCapabilitiesException {
        // If the Android version supports the PIN check, the device is judged by AuthCheckStatus
        // alone and no FingerprintManager is passed. Otherwise the check falls back to fingerprint
        // hardware.
        AuthCheckStatus authCheckStatus = AuthChecks.getCurrentStatus(context);
        if (authCheckStatus.doesAndroidVersionSupportPIN()) {
            performCapabilityChecks(authCheckStatus, null);
        } else {
            // The overload treats a null manager as NO_FINGERPRINT_HARDWARE.
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            performCapabilityChecks(authCheckStatus, fingerprintManager);
        }
    }

    /**
     * Throws for the first unmet requirement. With PIN support, a lock is required. If its
     * complexity is insufficient, strong biometry must be present and enrolled. If it is
     * sufficient, biometry is also required, but only on SDK 29. Without PIN support, fingerprint
     * hardware and an enrolled fingerprint are required. fingerprintManager is read only in that
     * case and may be null otherwise.
     */
    public void performCapabilityChecks(AuthCheckStatus authCheckStatus,
                                        FingerprintManager fingerprintManager) throws InsufficientCapabilitiesException {

        // Logged on every capability check, including each call from getPreferredAuthSelection.
        log.info("This is {} {}, running on Android {} (SDK {}), Device {}, {}, {}, {}, {}, {}",
                "at.prilara.oegvat", "2.1.1",
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.DISPLAY);

        /*
         * Android versions without PIN support in the check status
         * use FingerprintManager
         * */


        // Step 1 : check if a lock is on
        if (!authCheckStatus.isLockEnrolledOnDevice()) {
            log.error("No pin set");
            throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_PIN_SET);
        }

        // Step 2: check Lock Complexity
        if (authCheckStatus.doesAndroidVersionSupportPIN()) {
            // A weak lock is still accepted when strong biometry can carry the authentication.
            if (!authCheckStatus.isLockComplexitySufficient()) {
                log.warn("Lock complexity is insufficient");

                // Step 3: if insufficient check biometric hardware support
                if (!authCheckStatus.isStrongBiometrySupportedByHardware()) {
                    // no biometric hardware
                    log.error("No biometric hardware");
                    throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_HARDWARE);
                } else {
                    // biometric hardware available => check enrolled biometrics

                    // Step 4: if insufficient check if biometric is enrolled
                    if (!authCheckStatus.isStrongBiometryEnrolledOnDevice()) {
                        // no enrolled biometrics
                        log.error("No enrolled strong biometrics");
                        throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_ENROLLED);
                    } else {
                        // biometric available and enrolled
                        log.info("Biometric hardware available");
                    }
                }
            } else {
                // device lock available and complexity is high enough
                log.info("Lock complexity is sufficient");

                // Step 3: if sufficient check biometric if Android version is 10
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) { // SDK 29 = Android 10 (Build.VERSION_CODES.Q)
                    // On SDK 29 a sufficient lock alone is not enough. This matches
                    // getPreferredAuthSelection, which returns BIOMETRY_AND_PIN on SDK 29 whenever
                    // the lock is sufficient.
                    if (!authCheckStatus.isStrongBiometrySupportedByHardware()) {
                        // no biometric hardware
                        log.warn("No biometric hardware");
                        throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_HARDWARE);
                    } else {
                        // biometric hardware available => check enrolled biometrics
                        if (!authCheckStatus.isStrongBiometryEnrolledOnDevice()) {
                            // no enrolled biometrics
                            log.warn("No enrolled strong biometrics");
                            throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_ENROLLED);
                        } else {
                            // biometric available and enrolled
                            log.info("Biometric hardware available");
                        }
                    }
                    // Step 3: if sufficient check biometric on other Android versions
                } else {
                    // Outside SDK 29, missing biometry is only logged. On SDK 30 and above,
                    // getPreferredAuthSelection then picks ONLY_PIN.
                    if (!authCheckStatus.isStrongBiometrySupportedByHardware()) {
                        // no biometric hardware available => do not abort because lock is strong
                        log.warn("No biometric hardware");
                    } else if (!authCheckStatus.isStrongBiometryEnrolledOnDevice()) {
                        // biometric hardware available => check enrolled biometrics.
                        // if strong biometrics are not enrolled -> do not abort because the lock is strong
                        log.warn("No enrolled strong biometrics");
                    } else {
                        log.info("Biometric hardware available");
                    }
                }
            }


            // Android version does not support the PIN check => perform fingerprint check
        } else {
            /*
            Get the FingerprintManager.
             */
            if (fingerprintManager == null) {
                // A missing manager and missing hardware both map to the same reason.
                log.error("No fingerprint manager available");
                throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_HARDWARE);
            }

            /*
            Check whether the fingerprint hardware is present.
             */
            if (!fingerprintManager.isHardwareDetected()) {
                log.error("No fingerprint hardware");
                throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_HARDWARE);
            }

            /*
            Check whether some fingerprints are enrolled.
             */
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                log.error("No enrolled fingerprints");
                throw new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_ENROLLED);
            }

            // biometric available and enrolled
            log.info("Biometric hardware available");
        }
    }

    /**
     * Continuation run after the CSR step succeeds. It chains the attestation check.
     */
    interface CheckSuccessCallback {
        void onSuccess();
    }

    /**
     * checks for {@link AuthSelection} such as checks for biometry and/or PIN.
     * Returns     {@link AuthSelection#BIOMETRY_AND_PIN}, {@link AuthSelection#ONLY_PIN} or
     *             {@link AuthSelection#ONLY_BIOMETRY} depending on the SDK version and the device state,
     *             or null if no {@link AuthSelection} is available
     *
     * @return {@link AuthSelection}
     */
    private AuthSelection getPreferredAuthSelection() {

        // Runs the capability checks again. Any failure yields null, which performExtendedCheck
        // reports as no AuthSelection available.
        try {
            performCapabilityChecks();
        } catch (InsufficientCapabilitiesException e) {
            log.warn("getPreferredAuthSelection: No AuthSelection available " + e.getMessage());
            return null;
        }

        // AuthSelection is available
        AuthCheckStatus authCheckStatus = AuthChecks.getCurrentStatus(context);

        // Example: on SDK 31, a sufficient lock with enrolled strong biometry gives
        // BIOMETRY_AND_PIN, and without enrolled biometry gives ONLY_PIN. A weak lock gives
        // ONLY_BIOMETRY, which performCapabilityChecks lets through only when strong biometry is
        // enrolled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (authCheckStatus.isLockComplexitySufficient()) {
                if (authCheckStatus.isStrongBiometrySupportedByHardware()
                        && authCheckStatus.isStrongBiometryEnrolledOnDevice()) {
                    return AuthSelection.BIOMETRY_AND_PIN;
                } else {
                    return AuthSelection.ONLY_PIN;
                }
            } else {
                return AuthSelection.ONLY_BIOMETRY;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Here a sufficient lock already implies enrolled biometry, because
            // performCapabilityChecks demands it on SDK 29.
            if (authCheckStatus.isLockComplexitySufficient()) {
                return AuthSelection.BIOMETRY_AND_PIN;
            } else {
                return AuthSelection.ONLY_BIOMETRY;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below SDK 29 only biometry is offered, whatever the lock complexity.
            return AuthSelection.ONLY_BIOMETRY;
        }


        return null;
    }


    /**
     * Takes the subject of the check key's certificate and starts CSR generation with it. A
     * keystore failure sets canCreateCSR to false and reports to error directly.
     */
    private void userAuthenticationAndCsrCreationCheck(KeyPair keyPair,
                                                       AndroidKeyStoreService androidKeyStoreService,
                                                       AuthSelection authSelection,
                                                       ExtendedCheckInfo extendedCheckInfo,
                                                       ExtendedCheckError error,
                                                       CheckSuccessCallback success) {

        Certificate[] certificateChain;

        // get the certificate chain of the check key
        try {
            // The alias must match the one given to AndroidKeyStoreService in
            // performExtendedCheck.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore is loaded with no stream and no password.
            keyStore.load(null, null);
            certificateChain = keyStore.getCertificateChain("check-binding-key");
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            extendedCheckInfo.canCreateCSR = false;
            extendedCheckInfo.exception = e;
            log.warn("userAuthenticationAndCsrCreationCheck: " + e);
            error.error(extendedCheckInfo);
            return;
        }
        // Index 0 holds the key's own certificate. Its subject DN becomes the CSR subject.
        X509Certificate x509Certificate = (X509Certificate) certificateChain[0];
        String csrSubject = x509Certificate.getSubjectDN().getName();

        // create CSR
        KeyStoreService.GenerateCsrCallback generateCsrCallback = (certificationRequest) -> {
            // all is ok
            extendedCheckInfo.canCreateCSR = true;
            extendedCheckInfo.canAuthUser = true;
            success.onSuccess();
        };

        KeyStoreService.CallbackError callbackError = (callbackException) -> {
            // A CryptoException counts as the user having authenticated but CSR creation failing.
            // Any other error counts as failed user authentication and leaves canCreateCSR null.
            // The class is compared exactly, so a subclass of CryptoException takes the other
            // branch.
            if (callbackException.getClass() == CryptoException.class) {
                extendedCheckInfo.canAuthUser = true;
                extendedCheckInfo.canCreateCSR = false;
            } else {
                extendedCheckInfo.canAuthUser = false;
            }
            extendedCheckInfo.exception = (Exception) callbackException;
            log.warn("userAuthenticationAndCsrCreationCheck: " + callbackException);
            error.error(extendedCheckInfo);
        };

        // start CSR creation with the key pair
        androidKeyStoreService.generateCsr(keyPair,
                csrSubject,
                authSelection.getUserAuthTimeout(),
                authSelection,
                generateCsrCallback,
                callbackError);
    }

    /**
     * performs {@link DeviceIntegrityCheck#attestationSupportCheck()}
     *
     * @param extendedCheckInfo current {@link ExtendedCheckInfo}
     * @param success           success {@link ExtendedCheckSuccess}
     * @param error             failure {@link ExtendedCheckError}
     */
    private void attestationCheck(ExtendedCheckInfo extendedCheckInfo, ExtendedCheckSuccess success, ExtendedCheckError error) {
        // Both attestation flags rest on this one call and are always set together.
        try {
            deviceIntegrityCheck.attestationSupportCheck();
            extendedCheckInfo.canCreateAttestation = true;
            extendedCheckInfo.isAttestationValid = true;
            success.success(extendedCheckInfo);
        } catch (DeviceIntegrityException e) {
            extendedCheckInfo.canCreateAttestation = false;
            extendedCheckInfo.isAttestationValid = false;
            extendedCheckInfo.exception = e;
            log.warn("performExtendedCheck: " + e);
            error.error(extendedCheckInfo);
        }
    }

}
