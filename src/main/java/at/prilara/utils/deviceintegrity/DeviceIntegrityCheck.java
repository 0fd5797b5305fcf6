/*
 * Combines a RootBeer root check with the attestation boot-state check from AttestationHelper and,
 * when asked, shows a blocking dialog through the supplied FragmentShowDelegate. checkIntegrity
 * runs both checks with dialogs unless root checking is disabled. checkIntegrityForceCheck runs
 * both without dialogs and ignores that switch. Only a rooted device makes either method throw
 * DeviceIntegrityException, because the boolean from bootloaderCheck is not used there.
 */
package at.prilara.utils.deviceintegrity;

import android.content.Context;

import at.prilara.common.exception.detail.DeviceIntegrityException;
import at.prilara.utils.FragmentShowDelegate;

import com.scottyab.rootbeer.RootBeer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceIntegrityCheck {

    private final static Logger log = LoggerFactory.getLogger(DeviceIntegrityCheck.class);

    /**
     * Both the root dialog and the bootloader dialog are shown under this one tag.
     */
    private static final String DIALOG_FRAGMENT_TAG =
            RootDetectedAlertDialogFragment.class.getName();

    private RootBeer rootBeer;
    private AttestationHelper attestationHelper;
    private FragmentShowDelegate fragmentDelegate;

    public DeviceIntegrityCheck(Context context, FragmentShowDelegate fragmentDelegate) {
        this.rootBeer = new RootBeer(context);
        // isRootCheckingDisabled returns false, so RootBeer logging is switched off.
        rootBeer.setLogging(isRootCheckingDisabled());
        this.attestationHelper = new AttestationHelper();
        this.fragmentDelegate = fragmentDelegate;
    }

    boolean isRootCheckingDisabled() {
        return false;
    }

    public void checkIntegrityForceCheck() throws DeviceIntegrityException {
        rootCheck(false);
        bootloaderCheck(false);
    }

    public void checkIntegrity() throws DeviceIntegrityException {
        if (isRootCheckingDisabled()) {
            return;
        }

        rootCheck(true);
        bootloaderCheck(true);
    }

    /**
     * If requested, the dialog is shown before the exception is thrown, so the caller gets both.
     */
    public void rootCheck(boolean displayError) throws DeviceIntegrityException {
        if (!rootBeer.isRooted()) {
            log.debug("rootCheck: Device is not rooted");
            return;
        }

        log.error("rootCheck: Device is rooted");
        if (displayError) {
            displayRootError();
        }

        throw new DeviceIntegrityException();
    }

    /**
     * createKey must succeed first because getBootState reads the certificate of that freshly
     * generated key; a key failure returns false without showing a dialog.
     */
    public boolean bootloaderCheck(boolean displayError) {
        if (!attestationHelper.createKey()) {
            log.warn("bootloaderCheck: Key creation for attestation check failed");
            return false;
        }

        AttestationHelper.BootState bootState = attestationHelper.getBootState();
        // VERIFIED and NOT_ATTESTED both pass, so a device without attestation data is accepted;
        // SELF_SIGNED, UNVERIFIED, FAILED and OTHER fail.
        if (bootState != AttestationHelper.BootState.VERIFIED && bootState != AttestationHelper.BootState.NOT_ATTESTED) {
            log.error("bootloaderCheck: Boot state is not verified");
            if (displayError) {
                displayBootloaderWarning();
            }

            return false;
        }

        log.debug("bootloaderCheck: Boot state is okay: " + bootState.name());
        return true;
    }

    /**
     * Reads whatever attestation key already exists, since this method does not call createKey
     * itself.
     */
    public void attestationSupportCheck() throws DeviceIntegrityException {
        if (!attestationHelper.isAttestationSupported()) {
            throw new DeviceIntegrityException();
        }
        log.debug("attestationSupportCheck: Attestation is supported");
    }

    /**
     * With a null delegate the dialog is skipped without any message.
     */
    private void displayRootError() {
        if (fragmentDelegate != null) {
            RootDetectedAlertDialogFragment rootAlertDialog = RootDetectedAlertDialogFragment.newInstance();
            fragmentDelegate.showFragment(rootAlertDialog, DIALOG_FRAGMENT_TAG, false);
        }
    }

    private void displayBootloaderWarning() {
        if (fragmentDelegate != null) {
            BootloaderOpenAlertDialogFragment bootloaderAlertDialog = BootloaderOpenAlertDialogFragment.newInstance();
            fragmentDelegate.showFragment(bootloaderAlertDialog, DIALOG_FRAGMENT_TAG, false);
        }
    }
}
