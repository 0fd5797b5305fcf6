/*
 * Shows and dismisses the eID consent and mandate-selection dialogs, posting every fragment
 * operation to the main looper of the given context so that callers may invoke these methods from
 * any thread. Fragments are shown through the FragmentDelegate under the tag
 * "AndroidDialogEidUiFragment", which the hide and cancel methods later use to find the fragment
 * or pop it. When the process data has the "userConsentStored" UI option active, a
 * BiometricFragment is shown right after the consent dialog. Exceptions thrown while popping are
 * logged and not rethrown.
 */
package at.prilara.oegvat.openid;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import at.prilara.utils.FragmentDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidDialogEidUiAdapter implements UserInterfaceAdapter {

    private static final Logger log = LoggerFactory.getLogger(AndroidDialogEidUiAdapter.class);
    private final Context context;
    private final FragmentDelegate fragmentDelegate;

    public AndroidDialogEidUiAdapter(Context context, FragmentDelegate fragmentDelegate) {
        this.context = context;
        this.fragmentDelegate = fragmentDelegate;
    }

    @Override
    public void showUserConsent(EidProcessDto dto, ConsentAcceptCallback onConsentAccept, CancelCallback onCancel) {
        // Reads the stored-consent option on the calling thread, before posting; this value alone
        // decides whether the biometric step is added.
        showUserConsent(dto, onConsentAccept, onCancel, dto.hasUiOptionActivated("userConsentStored"));
    }


    private void showUserConsent(EidProcessDto dto, ConsentAcceptCallback onConsentAccept, CancelCallback onCancel, boolean checkConsentStored) {
        // Fragment transactions must run on the main thread. post returns at once, so the dialog
        // appears only after this method has returned.
        new Handler(context.getMainLooper()).post(() -> {
            log.debug("showUserConsent");
            DialogFragment androidDialogEidUiFragment = AndroidDialogEidUiFragment.newInstance(dto, onConsentAccept, onCancel, fragmentDelegate);
            // hideUserConsent and cancelBiometricAuth look the fragment up by this tag, so the tag
            // must match theirs.
            fragmentDelegate.showFragment(androidDialogEidUiFragment, "AndroidDialogEidUiFragment", true);
            if (checkConsentStored) {
                // Shown in the same posted task after the consent fragment. It receives only the
                // accept callback and no cancel callback.
                androidDialogEidUiFragment = BiometricFragment.newInstance(dto, onConsentAccept);
                fragmentDelegate.showFragment(androidDialogEidUiFragment, "BiometricFragment", true);
            }
        });
    }

    @Override
    public void hideUserConsent() {
        // Post the provided runnable to the main thread
        new Handler(context.getMainLooper()).post(() -> {
            log.debug("hideUserConsent");
            try {
                // POP_BACK_STACK_INCLUSIVE asks for the named entry to be removed together with
                // every entry added after it.
                fragmentDelegate.popBackStack("AndroidDialogEidUiFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                // The work runs inside a posted task with no caller to report to, so failures are
                // only logged.
                log.warn("hideUserConsent: Ignore exception on popBackStack()", e);
            }
        });
    }

    @Override
    public void cancelBiometricAuth(EidOpenIdProcessStrategy.ResumeEidAction state) {
        new Handler(context.getMainLooper()).post(() -> {
            log.debug("cancelBiometricAuth");
            try {
                // Null when no fragment carries the tag; in that case only the pop below is
                // attempted.
                Fragment fragment = fragmentDelegate.getFragment("AndroidDialogEidUiFragment");
                if (fragment != null) {
                    ((AndroidDialogEidUiFragment) fragment).setResumeState(state);
                }
                // A flag of 0 pops the entries added after the named one but keeps the consent
                // dialog itself.
                fragmentDelegate.popBackStack("AndroidDialogEidUiFragment", 0);
            } catch (Exception e) {
                log.warn("cancelBiometricAuth: Ignore exception when setting resume state", e);
            }
        });
    }

    @Override
    public void showMandateSelection(EidProcessDto dto, PerformActionCallback onConsentAccept, CancelCallback onCancel) {
        new Handler(context.getMainLooper()).post(() -> {
            log.debug("showMandateSelection");
            // Shown with false as the last argument, unlike the consent path, and with a
            // PerformActionCallback in place of a ConsentAcceptCallback.
            AndroidDialogEidUiFragment androidDialogEidUiFragment = AndroidDialogEidUiFragment.newInstance(dto, onConsentAccept, onCancel, fragmentDelegate);
            fragmentDelegate.showFragment(androidDialogEidUiFragment, "AndroidDialogEidUiFragment", false);
        });
    }
}
