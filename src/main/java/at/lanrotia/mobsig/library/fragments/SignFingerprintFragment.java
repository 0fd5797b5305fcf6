/*
 * Signs a server-supplied reference value plus nonce with the Android keystore key
 * "SecondFactorKey", unlocking that key through a biometric prompt, and submits the Base64
 * signature with the TAN and session id. Control runs from the send button to sign(), which
 * prepares the Signature and starts the prompt. On success the prompt returns through
 * onATBiometricManagerSucceeded to finishSignature, which signs and starts SubmitSignatureTask.
 * The task answers in submitSignatureFinished, which routes the user according to m_NextStep. The
 * bytes to sign live in tbsb between sign() and finishSignature, so a prompt success only makes
 * sense after sign() has run.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.ButtonLabel;
import at.lanrotia.mobsig.library.constants.NextStep;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.task.SubmitSignatureListener;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManager;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.CsrUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SignFingerprintFragment extends BaseSignFragment implements ATBiometricManagerCallback, ConfirmCallbackInterface, SubmitSignatureListener
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignFingerprintFragment.class);
    /**
     * Created anew on each onCreateView; sign() and updateBiometricDialogMsg both use the instance
     * from the latest view creation.
     */
    private ATBiometricManager biometricManager;

    /**
     * UTF-8 bytes of reference value plus nonce from the latest sign() call, held until the
     * biometric success callback feeds them to the authorized Signature.
     */
    private byte[] tbsb = null;
    /**
     * Chooses the branch in submitSignatureFinished; the notSpecified default takes the
     * normal-signature branch.
     */
    private NextStep m_NextStep = NextStep.notSpecified;

    /**
     * Notification ids handed to the dialogs and returned through confirm(), which uses them to
     * tell which dialog was acknowledged.
     */
    private final int ID_KEY_INVALIDATED = 1;
    private final int ID_SIGN_FINISHED_DLG = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        LOGGER.info("onCreateView");
        biometricManager = new ATBiometricManager(context, this);

        rootView = null;

        // Only the Oegv branch looks up sendButton here; the other branch relies on whatever
        // onCommonCreateView leaves in it, hence the null check before attaching the listener.
        if (ThemeUtil.isOegv(context))
            {
            title = getActivity().getString(R.string.sign_fingerprint_oegv_title_bar);
            rootView = inflater.inflate(R.layout.fragment_oegv_sign_fingerprint, container, false);

            sendButton = rootView.findViewById(R.id.buttonNext);

            if (sendButton != null)
                {
                sendButton.setText(ButtonLabel.getLabel(fragmentActivity, fragmentActivity.buttonLabelId));
                }
            }
        else
            {
            title = getActivity().getString(R.string.sign_fingerprint_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_fingerprint, container, false);
            fragmentActivity.disableBackIcon();
            }

        onCommonCreateView();

        if(sendButton != null)
            {
            sendButton.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    sign();
                    }
                });
            }

        // init() runs before title, description and cancel text are set on the manager.
        biometricManager.init();

        if (ThemeUtil.isOegv(context))
            {
            biometricManager.setTitle(getString(R.string.oegv_biometric_sign_dialog_title));
            biometricManager.setDescription(getString(R.string.oegv_biometric_sign_dialog_description));
            }
        else
            {
            biometricManager.setTitle(getString(R.string.biometric_sign_dialog_title));
            biometricManager.setDescription(getString(R.string.biometric_sign_dialog_description));
            }

            biometricManager.setNegativeButtonText(getString(R.string.button_cancel));


        return rootView;
        }


    public void setNextStep(NextStep nx)
        {
        m_NextStep = nx;
        }




    /**
     * Buttons are disabled first so a second tap cannot start a parallel signing; both catch
     * blocks re-enable them, and otherwise the biometric error callback or submitSignatureFinished
     * does.
     */
    public void sign()
        {
        disableButtons();
        // Example: reference value "R1" and nonce "N9" give "R1N9", whose UTF-8 bytes become tbsb
        // and are what finishSignature signs.
        String s = data.getReferenceValue() + data.getNonceToSign();
        try
            {
            tbsb = s.getBytes("UTF-8");

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded, with a null parameter, before getKey can be
            // called on it.
            ks.load(null);

            PrivateKey privateKey = (PrivateKey) ks.getKey("SecondFactorKey", null);

            Signature signature = CsrUtil.prepareSignature(privateKey);

            // The description is rebuilt from the current data before the prompt opens, so it
            // names this request's URL and document count.
            updateBiometricDialogMsg();

            if (!biometricManager.execute(signature))
                {
                LOGGER.error("error execute biometricmanager");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                }
            }
        catch (KeyPermanentlyInvalidatedException e)
            {
            // The Oegv theme goes straight to KEY_INVALIDATED; the other theme first shows a
            // dialog whose confirmation reaches confirm() with ID_KEY_INVALIDATED and then reports
            // Status.FAILURE.
            if (ThemeUtil.isOegv(context))
                fragmentActivity.handleError(ResultCode.KEY_INVALIDATED);
            else
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_second_factor_key_invalidated), this, ID_KEY_INVALIDATED);

            enableButtons();
            }
        catch (Exception e)
            {
            LOGGER.error("Exception", e);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            enableButtons();
            }
        }


    /**
     * Cancel, timeout and failed-match outcomes are only logged; any other error also shows its
     * text, but only outside the Oegv theme. Every path re-enables the buttons so the user can
     * retry, and tbsb stays set for that retry.
     */
    @Override
    public void onATBiometricManagerError(ATBiometricError errCode, String errString)
        {
        switch(errCode)
            {
            case NEGATIVE_BUTTON:
            case CANCELED:
            case USER_CANCELED:
                LOGGER.debug("onATBiometricManagerError: canceled");
                break;

            case TIMEOUT:
                LOGGER.debug("onATBiometricManagerError: timeout");
                break;

            case FAILED:
                LOGGER.debug("onATBiometricManagerError: failed");
                break;

            default:
                LOGGER.debug("onATBiometricManagerError: (" + errCode + ") " + errString);
                if (!ThemeUtil.isOegv(context)) {NotifyUser.displayBiometricErrorOther(fragmentActivity, errString);};
                break;
            }

        enableButtons();
        }

    @Override
    public void onATBiometricManagerSucceeded(Signature sig)
        {
        finishSignature(sig);
        }



    /**
     * Runs with the Signature the prompt has unlocked: it adds tbsb, signs, Base64-encodes the
     * result and sends it with the TAN and session id; the outcome arrives in
     * submitSignatureFinished. An exception here goes to handleError without submitting.
     */
    private void finishSignature(Signature signature)
        {
        try
            {
            // Calc signature
            signature.update(tbsb);
            byte[] res = signature.sign();

            String sigB64 = Base64.toBase64String(res);

            SubmitSignatureTask t = new SubmitSignatureTask(  fragmentActivity.server, fragmentActivity.getApiKey(), context, this
                                                            , data.getTan(), sigB64, sessionId);
            t.execute();
            }
        catch (Exception e)
            {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }
        }


    /**
     * Without data the plain description is used. With data the text is the quoted identification
     * URL, a line with the document count, then the description. Example: getNumDocs() 1 gives "1
     * " plus one_tan_document; 3 gives "3" directly followed by the one_tan_documents string.
     */
    private void updateBiometricDialogMsg()
        {
        if(biometricManager == null)
            {
            return;
            }

        String msg;
        if(data == null)
            {
            if (ThemeUtil.isOegv(context))
                msg = getString(R.string.oegv_biometric_sign_dialog_description);
            else
                msg = getString(R.string.biometric_sign_dialog_description);
            }
        else
            {
            msg = "\"" + data.getIdentificationURL() + "\"\n";
            if(1 == data.getNumDocs())
                {
                msg += "1 " + getString(R.string.one_tan_document) + "\n";
                }
            else
                {
                msg += data.getNumDocs() + getString(R.string.one_tan_documents) + "\n";
                }

            if (ThemeUtil.isOegv(context))
                msg += getString(R.string.oegv_biometric_sign_dialog_description);
            else
                msg += getString(R.string.biometric_sign_dialog_description);
            }

        biometricManager.setDescription(msg);
        }



    /**
     * Any id other than the two used by this class is ignored.
     */
    @Override
    public void confirm(int notificationId)
        {
        if(ID_SIGN_FINISHED_DLG == notificationId)
            {
            FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
            }
        else if(ID_KEY_INVALIDATED == notificationId)
            {
            fragmentActivity.handleError(Status.FAILURE);
            }
        }



    @Override
    public void submitSignatureFinished(Status status)
        {
        // A null status is reported as a general error and stops here, leaving the buttons
        // disabled.
        if(status == null)
            {
            LOGGER.error("submitSignatureFinished status is null");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);
            return;
            }

        LOGGER.debug("submitSignatureFinished with status " + status);

        // NETWORK_ERROR is reported but does not return; none of the OK or FAILURE branches below
        // match it, so it only reaches enableButtons.
        if (status == Status.NETWORK_ERROR)
            fragmentActivity.handleError(ResultCode.NO_NETWORK);

        // In both password-reset modes an OK status records the signature and moves to that mode's
        // next fragment, while FAILURE shows the reset error dialog.
        if(NextStep.pwdResetStart == m_NextStep)
            {
            if(status == Status.OK)
                {
                fragmentActivity.successfulSignature();
                FragmentUtil.replaceFragment(fragmentActivity, ResetPwdPostFinishSig.class);
                }
            else if(status == Status.FAILURE)
                {
                showErrorDlgPwdReset();
                }
            }
        else if(NextStep.pwdResetChange == m_NextStep)
            {
            if(status == Status.OK)
                {
                fragmentActivity.successfulSignature();
                FragmentUtil.replaceFragment(fragmentActivity, ResetPwdChangePwd.class);
                }
            else if(status == Status.FAILURE)
                {
                showErrorDlgPwdReset();
                }
            }
        else
            { // normal signature
            // OK shows a dialog whose confirmation goes through confirm() to RequestTanFragment;
            // FAILURE notifies and moves there at once.
            if(status == Status.OK)
                {
                fragmentActivity.successfulSignature();
                NotificationUtil.notify(fragmentActivity
                                       ,getString(R.string.message_signature_ok_head)
                                       ,getString(R.string.message_signature_ok_body)
                                       ,this, ID_SIGN_FINISHED_DLG);
                }
            else if(status == Status.FAILURE)
                {
                NotificationUtil.notify(fragmentActivity, getString(R.string.message_signature_failed_head), getString(R.string.message_signature_failed_body));
                FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                }
            }

        // Reached for every non-null status, including ones no branch above handles.
        enableButtons();
        }



    /**
     * Builds a dialog that cannot be dismissed by back or outside taps. Its positive button
     * reports a general error; its cancel button has no listener and only closes the dialog.
     */
    private void showErrorDlgPwdReset()
        {
        android.app.AlertDialog.Builder myAlertDialog = new android.app.AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        myAlertDialog.setCancelable(false);
        myAlertDialog.setTitle(getString(R.string.lanrotia_pwd_reset_dlg_title_3));
        myAlertDialog.setMessage(getString(R.string.lanrotia_pwd_reset_dlg_msg_3));
        myAlertDialog.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_3,new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int which)
                {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                }
            });
        myAlertDialog.setNegativeButton(R.string.button_cancel, null);

        // Any exception from show() is swallowed, so when the dialog cannot be displayed the
        // screen stays as it is with no report.
        try
            {
            myAlertDialog.show();
            }
        catch(Exception eIgnore)
            {
            }
        }
    }
