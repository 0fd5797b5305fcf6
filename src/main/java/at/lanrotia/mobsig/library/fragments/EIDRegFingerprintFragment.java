/*
 * Finishes eID activation by signing a value from the TAN data with an Android keystore key that a
 * biometric prompt unlocks, then submitting the signature. eidRegFingerprintClick builds the text
 * and calls sign, which loads the key and hands a prepared Signature to ATBiometricManager. Its
 * success callback leads to finishSignature, which signs the stored bytes and starts
 * SubmitSignatureTask; the task's status selects EIDGetStatusFragment or handleError. tanData and
 * sessionId are public and must be set before the view is created, since onCreateView already
 * reads tanData. Under Oegv the prompt opens by itself just after the view is built; otherwise the
 * button starts it.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.SubmitSignatureListener;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManager;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.BiometricFeature;
import at.lanrotia.mobsig.library.util.CsrUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class EIDRegFingerprintFragment extends DefaultFragment implements ATBiometricManagerCallback, SubmitSignatureListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegFingerprintFragment.class);
    private Button buttonNext;
    private ProgressBar progressBar = null;
    /**
     * Supplies the SMS text, reference value, nonce and TAN used in this flow. It is assigned from
     * outside before the fragment is shown.
     */
    public TANData tanData;
    public String sessionId;
    /**
     * UTF-8 bytes of the text to sign, stored by sign. The Signature is fed only after the
     * biometric prompt succeeds, in finishSignature, so the bytes must survive until that
     * callback.
     */
    private byte[] tbs;
    private ATBiometricManager biometricManager;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        // This fragment is the callback, so prompt results return through
        // onATBiometricManagerSucceeded and onATBiometricManagerError.
        biometricManager = new ATBiometricManager(context, this);

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            title = getString(R.string.oegv_eid_finish_activation_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_reg_fingerprint, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            title = getString(R.string.lanrotia_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_fingerprint, container, false);
        }

        progressBar = rootView.findViewById(R.id.progressBar3);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // init runs before the title, description and negative button text are set on the manager.
        biometricManager.init();
        if (ThemeUtil.isOegv(context)) {
            biometricManager.setTitle(getString(R.string.oegv_biometric_registaration_dialog_title));
            biometricManager.setDescription(getString(R.string.oegv_biometric_registaration_dialog_description));
        } else {
            biometricManager.setTitle(getString(R.string.biometric_registaration_dialog_title));
            biometricManager.setDescription(getString(R.string.biometric_registaration_dialog_description));
        }
        biometricManager.setNegativeButtonText(getString(R.string.button_cancel));

        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    eidRegFingerprintClick();
                }
            });
        }

        TextView tv = rootView.findViewById(R.id.eid_message_name);
        if (tv != null) {
            // tanData must already be non-null here, or building the view fails before any click.
            String txt = getString(R.string.eid_reg_fingerprint_text_1) + " " + tanData.getSmsText();
            tv.setText(txt);
        }
        tv = rootView.findViewById(R.id.eid_message3);
        if (tv != null) {
            if (ThemeUtil.isOegv(context)) {
                String txt = getString(R.string.eid_reg_fingerprint_text);
                // Picks the explanation text for the device's biometric feature. Face, fingerprint
                // and iris each get their own string; any other value keeps the generic text.
                BiometricFeature bf = ATBiometricManager.getBiometricFeature(context);
                if (BiometricFeature.FACE_UNLOCK == bf) {
                    txt = getString(R.string.eid_reg_fingerprint_text_faceunlock);
                } else if (BiometricFeature.FINGERPRINT == bf) {
                    txt = getString(R.string.eid_reg_fingerprint_text_fingerprint);
                } else if (BiometricFeature.IRIS_SCAN == bf) {
                    txt = getString(R.string.eid_reg_fingerprint_text_irisscan);
                }
                tv.setText(txt);
            } else {
                String txt = getString(R.string.lanrotia_eid_reg_fingerprint_text);
                BiometricFeature bf = ATBiometricManager.getBiometricFeature(context);
                if (BiometricFeature.FACE_UNLOCK == bf) {
                    txt = getString(R.string.lanrotia_eid_reg_fingerprint_text_faceunlock);
                } else if (BiometricFeature.FINGERPRINT == bf) {
                    txt = getString(R.string.lanrotia_eid_reg_fingerprint_text_fingerprint);
                } else if (BiometricFeature.IRIS_SCAN == bf) {
                    txt = getString(R.string.lanrotia_eid_reg_fingerprint_text_irisscan);
                }
                tv.setText(txt);
            }
        }

        if (ThemeUtil.isOegv(context)) {
            // Under Oegv, posting with a 100 ms delay on the main looper starts signing after
            // onCreateView has returned rather than inside it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    eidRegFingerprintClick();
                }
            }, 100);
        }

        return rootView;
    }

    /**
     * Only calls super; it adds no behaviour.
     */
    public void onResume() {
        super.onResume();
    }

    public void eidRegFingerprintClick() {

        // Without TAN data nothing can be signed, so the flow ends with a general error.
        if (tanData == null) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return;
        }

        // The signed text is the reference value followed directly by the nonce, with no
        // separator. For example, "REF1" and "ab9" give "REF1ab9".
        String tbs = tanData.getReferenceValue() + tanData.getNonceToSign();
        sign(tbs);
    }

    /**
     * Disables the button and shows the progress bar while the prompt or the submission is
     * running.
     */
    private void disableView() {
        ViewUtils.disable(buttonNext);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void enableView() {
        ViewUtils.enable(buttonNext);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The view stays disabled from here until a callback or an exception path re-enables it or
     * leaves the screen.
     */
    public void sign(String tbss) {
        disableView();
        try {
            this.tbs = tbss.getBytes("UTF-8");
            // The key is read from the Android keystore under the alias "SecondFactorKey" with no
            // password. The prepared Signature can only be used once the prompt unlocks it.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            PrivateKey privateKey = (PrivateKey) ks.getKey("SecondFactorKey", null);
            Signature signature = CsrUtil.prepareSignature(privateKey);
            // false means the prompt could not be started, which is reported as a general error.
            // On a successful start, control returns through the callbacks.
            if (!biometricManager.execute(signature)) {
                LOGGER.error("error execute biometricmanager");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            LOGGER.error("KeyPermanentlyInvalidatedException", e);
            if (ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.KEY_INVALIDATED);
            } else {
                enableView();
            }
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            enableView();
        }
    }

    @Override
    public void onATBiometricManagerSucceeded(Signature sig) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        finishSignature(sig);
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError errCode, String errString) {

        // Every error branch re-enables the view so the user can retry. Only the default branch,
        // and only outside Oegv, also shows the error string to the user.
        switch (errCode) {
            case CANCELED:
            case NEGATIVE_BUTTON:
            case USER_CANCELED:
                LOGGER.debug("onATBiometricManagerError: canceled");
                enableView();
                break;
            case TIMEOUT:
                LOGGER.debug("onATBiometricManagerError: timeout");
                enableView();
                break;
            case FAILED:
                LOGGER.debug("onATBiometricManagerError: failed");
                enableView();
                break;
            case KEY_INVALIDATED:
                LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
                enableView();
                break;
            default:
                LOGGER.debug("onATBiometricManagerError: (" + errCode + ") " + errString);
                if (!ThemeUtil.isOegv(context))
                    NotifyUser.displayBiometricErrorOther(fragmentActivity, errString);

                enableView();
        }
    }

    /**
     * Receives the Signature unlocked by the prompt and feeds it the bytes stored by sign, so sign
     * must have run first. The result is Base64 encoded and sent with the TAN and session id.
     */
    private void finishSignature(Signature mySig) {

        disableView();
        try {
            mySig.update(tbs);
            LOGGER.debug("sign");
            byte[] sig = mySig.sign();
            String sigB64 = Base64.toBase64String(sig);
            SubmitSignatureTask t = new SubmitSignatureTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, tanData.getTan(), sigB64, sessionId);
            // The task reports back through submitSignatureFinished. Until then the view stays
            // disabled, which blocks a second submission through the button.
            t.execute();
        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void submitSignatureFinished(Status status) {
        // Only Status.OK moves on; every other status becomes a general error.
        if (status == Status.OK) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }
}
