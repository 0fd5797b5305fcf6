/*
 * Displays a signing request parsed from a command string and signs its reference value plus nonce
 * with the keystore's second-factor key once a biometric prompt succeeds. The caller sets the
 * command with setCommand before the view is created. onCreateView fills the views from that
 * command, wires the buttons and either prepares the biometric manager or reports that no key
 * exists. sign() stores the bytes to sign in tbsb and starts the prompt. The biometric callbacks
 * either finish the signature and hand it to SL2SubmitSignatureFragment, or re-enable the buttons
 * so the user can retry.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.ButtonLabel;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManager;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.CsrUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SL2SignViewFragment extends DefaultFragment implements ATBiometricManagerCallback, ConfirmCallbackInterface {
    /**
     * Passed unchanged to SL2SubmitSignatureFragment in finishSignature. It stays null unless the
     * caller sets it before signing.
     */
    public String SessionId = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2SignViewFragment.class);

    /**
     * Notification ids handed to NotifyUser.notifyError with this fragment as the callback. They
     * come back through confirm().
     */
    private static int ID_KEY_INVALIDATED = 1;
    private static int ID_NOT_ACTIVATED = 2;

    private View rootView;

    private ATBiometricManager biometricManager;

    private String command = null;
    private Button sendButton = null;
    private Button showButton = null;
    /**
     * Bytes to be signed. sign() writes them before the biometric prompt, and finishSignature
     * feeds them to the Signature only after authentication succeeds.
     */
    private byte[] tbsb = null;
    private String webDataUrl = null;

    public SL2SignViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        // A new manager is created each time the view is built, with this fragment receiving its
        // success and error callbacks.
        biometricManager = new ATBiometricManager(context, this);

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_sign_fingerprint, container, false);
            title = getActivity().getString(R.string.sign_fingerprint_oegv_title_bar);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_sl2_fingerprint, container, false);
            title = getActivity().getString(R.string.sign_fingerprint_lanrotia_title);
        }


        sendButton = rootView.findViewById(R.id.buttonNext);
        showButton = rootView.findViewById(R.id.buttonShow);

        // If setCommand was not called first, the layout keeps its default texts and webDataUrl
        // stays null, so show() passes a null extra.
        if (command != null) {
            TANResponse r = XMLUtil.parseTanDataResponse(command);
            if (r.hasStatusOk()) {
                if (ThemeUtil.isOegv(context)) {
                    if (sendButton != null) {
                        sendButton.setText(ButtonLabel.getLabel(fragmentActivity, fragmentActivity.buttonLabelId));
                    }
                }
                // Only the first TANData entry of an OK response is read, here and again in
                // updateBiometricDialogMsg.
                webDataUrl = r.getTanData().get(0).getWebDataUrl();

                String identificationURL = r.getTanData().get(0).getIdentificationURL();
                TextView tv = rootView.findViewById(R.id.sl2_tan_server);
                if (tv != null)
                    tv.setText(identificationURL);

                TextView tv2 = rootView.findViewById(R.id.sl2_tan_reference_value);
                if (tv2 != null)
                    tv2.setEnabled(false);

                // The reference view is disabled and then filled with the document count; for
                // example, a label followed by " 3" for three documents.
                String numberOfDocuments = getString(R.string.one_tan_number_of_documents);

                int numDocs = r.getTanData().get(0).getNumDocs();
                TextView ref_value = rootView.findViewById(R.id.sl2_tan_reference_value);
                if (ref_value != null)
                    ref_value.setText(numberOfDocuments + " " + numDocs);


                if (ThemeUtil.isOegv(context)) {
                    Button show = rootView.findViewById(R.id.buttonShow);
                    if (show != null) {

                        // Exactly two labels exist: numDocs 3 picks the plural label, while 1 or 0
                        // picks the singular one.
                        if (numDocs > 1) {
                            show.setText(getString(R.string.sign_fingerprint_oegv_button_show_documents));
                        } else {
                            show.setText(getString(R.string.sign_fingerprint_oegv_button_show_document));
                        }
                    }
                }

            } else {
                // A network-error status maps to NO_NETWORK; every other bad status maps to
                // GENERAL_ERROR.
                LOGGER.error("Received command with bad status " + r.getStatus() + "/" + r.getServerResponseCode().toString());
                if (r.getStatus() == TANResponseStatus.NETWORK_ERROR) {
                    fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
                } else {
                    fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
                }
            }
        }

        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sign();
                }
            });
        }

        if (showButton != null) {
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show();
                }
            });
        }

        // The prompt is configured only when the second-factor key exists. Without it, the OEGV
        // theme ends with NOT_REGISTERED, and the other theme shows a notification whose confirm
        // ends with FAILURE. The buttons are wired in both cases.
        if (KeystoreUtil.hasSecondFactorKey()) {
            biometricManager.init();
            if (ThemeUtil.isOegv(context)) {
                biometricManager.setTitle(getString(R.string.oegv_biometric_sign_dialog_title));
                biometricManager.setDescription(getString(R.string.oegv_biometric_sign_dialog_description));
            } else {
                biometricManager.setTitle(getString(R.string.biometric_sign_dialog_title));
                biometricManager.setDescription(getString(R.string.biometric_sign_dialog_description));
            }
            biometricManager.setNegativeButtonText(getString(R.string.button_cancel));
        } else {
            if (ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.NOT_REGISTERED, true);
            } else {
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_sl2_not_activated), this, ID_NOT_ACTIVATED);
            }
        }

        return rootView;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    private void disableButtons() {
        ViewUtils.disable(showButton);
        ViewUtils.disable(sendButton);
    }

    private void enableButtons() {
        ViewUtils.enable(showButton);
        ViewUtils.enable(sendButton);
    }

    /**
     * Opens ViewData with the web data URL taken from the first TANData entry.
     */
    public void show() {
        LOGGER.debug("show pressed");

        Intent myIntent = new Intent(fragmentActivity, ViewData.class);
        myIntent.putExtra("WebDataUrl", webDataUrl);
        startActivity(myIntent);
    }

    /**
     * Disables both buttons first so a second tap cannot start another prompt. They are re-enabled
     * on an exception or in onATBiometricManagerError; if execute returns false they stay disabled
     * and the activity error handler takes over.
     */
    public void sign() {
        disableButtons();

        String referenceValue, nonceToSign;

        referenceValue = XMLUtil.parseReferenceValue(command);
        nonceToSign = XMLUtil.parseNonce(command);

        // The signed text is the reference value directly followed by the nonce, for example "REF"
        // and "N1" give "REF" + "N1" = "REFN1", encoded as UTF-8.
        String s = referenceValue + nonceToSign;

        try {
            // prepare signature
            tbsb = s.getBytes("UTF-8");
            // The AndroidKeyStore must be loaded with a null parameter before getKey; the key is
            // looked up by alias with no password.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            final PrivateKey privateKey = (PrivateKey) ks.getKey("SecondFactorKey", null);

            Signature signature = CsrUtil.prepareSignature(privateKey);
            updateBiometricDialogMsg();
            // execute only starts authentication; the actual signing happens later in
            // onATBiometricManagerSucceeded.
            if (!biometricManager.execute(signature)) {
                LOGGER.error("error execute biometricmanager");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            if (ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(ResultCode.KEY_INVALIDATED, true);
            } else {
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_second_factor_key_invalidated), this, ID_KEY_INVALIDATED);
            }
            enableButtons();
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            enableButtons();
        }
    }

    /**
     * Re-parses the command to put the server and document count into the prompt. For example,
     * server srv with 1 document gives "\"srv\"\n1 " + singular text + "\n" + description. With 3
     * documents it gives "3" immediately followed by the plural text, with no added space. Without
     * OK data only the themed description is used.
     */
    private void updateBiometricDialogMsg() {
        if (this.biometricManager == null)
            return;

        TANData td = null;
        if (command != null) {
            TANResponse r = XMLUtil.parseTanDataResponse(command);
            if (r != null) {
                if (r.hasStatusOk()) {
                    List<TANData> temp = r.getTanData();
                    if (temp != null)
                        td = temp.get(0);
                }
            }
        }

        String msg;
        if (td == null) {
            if (ThemeUtil.isOegv(context)) {
                msg = getString(R.string.oegv_biometric_sign_dialog_description);
            } else {
                msg = getString(R.string.biometric_sign_dialog_description);
            }
        } else {
            msg = "\"" + td.getIdentificationURL() + "\"\n";

            if (1 == td.getNumDocs().intValue()) {
                msg = msg + "1 " + getString(R.string.one_tan_document) + "\n";
            } else {
                msg = msg + td.getNumDocs() + getString(R.string.one_tan_documents) + "\n";
            }
            if (ThemeUtil.isOegv(context)) {
                msg = msg + getString(R.string.oegv_biometric_sign_dialog_description);
            } else {
                msg = msg + getString(R.string.biometric_sign_dialog_description);
            }
        }

        this.biometricManager.setDescription(msg);
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError errCode, String errString) {
        switch (errCode) {
            case CANCELED:
            case NEGATIVE_BUTTON:
            case USER_CANCELED:
                LOGGER.debug("onATBiometricManagerError: canceled");
                break;
            case TIMEOUT:
                LOGGER.debug("onATBiometricManagerError: timeout");
                break;
            case FAILED:
                LOGGER.debug("onATBiometricManagerError: failed");
                break;
            case KEY_INVALIDATED:
                LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
                break;
            default:
                LOGGER.debug("onATBiometricManagerError: (" + errCode + ") " + errString);
                if (!ThemeUtil.isOegv(context)) {
                    NotifyUser.displayBiometricErrorOther(fragmentActivity, errString);
                }
                break;
        }
        enableButtons();
    }

    @Override
    public void onATBiometricManagerSucceeded(Signature sig) {
        finishSignature(sig);
    }

    /**
     * Receives the Signature unlocked by authentication, signs tbsb, Base64-encodes the result and
     * forwards it with the TAN from the command and SessionId. Any exception here ends with
     * GENERAL_ERROR.
     */
    private void finishSignature(Signature signature) {
        try {
            signature.update(tbsb);

            byte[] res = signature.sign();

            String sigB64 = Base64.toBase64String(res);

            String tan = XMLUtil.parseTan(command);

            SL2SubmitSignatureFragment f = new SL2SubmitSignatureFragment();
            f.init(sigB64, tan, SessionId);
            FragmentUtil.replaceFragment(fragmentActivity, f);

        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
        }
    }

    @Override
    public void confirm(int notificationId) {
        if (notificationId == ID_KEY_INVALIDATED) {
            fragmentActivity.handleError(Status.FAILURE, true);
        } else if (notificationId == ID_NOT_ACTIVATED) {
            fragmentActivity.handleError(Status.FAILURE, true);
        } else {
            fragmentActivity.handleError(Status.FAILURE, true);
        }
    }
}
