/*
 * Creates a second-factor signing key pair during registration and turns it into a PKCS#10
 * certificate request that the user confirms by biometric prompt. confirmFingerprint generates the
 * key, prepares the to-be-signed bytes and request info and starts the prompt. The prompt reports
 * back through onATBiometricManagerSucceeded or onATBiometricManagerError. On success,
 * finishSignature signs the stored bytes, builds the request, saves it as PEM in the preferences
 * and moves on to the next registration fragment. The fields tbs and info carry state between
 * these steps, so confirmFingerprint must run before the success callback.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.view.View;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.fragments.RegisterStep2Fragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

public class ActivationHelper {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ActivationHelper.class);

    private ATBiometricManager biometricManager;
    private Context context;
    private BaseAppCompatActivity fragmentActivity;
    /**
     * Set in confirmFingerprint and read in finishSignature; both are null until
     * confirmFingerprint gets past key generation.
     */
    private CertificationRequestInfo info;
    private byte[] tbs;

    /**
     * Sets up the biometric prompt once, choosing its title and description by theme, so that a
     * later confirmFingerprint only has to start it.
     */
    public ActivationHelper(Context ctx, BaseAppCompatActivity act, ATBiometricManagerCallback callback) {
        context = ctx;
        fragmentActivity = act;
        biometricManager = new ATBiometricManager(context, callback);
        biometricManager.init();
        if (ThemeUtil.isOegv(context)) {
            biometricManager.setTitle(context.getString(R.string.oegv_biometric_registaration_dialog_title));
            biometricManager.setDescription(context.getString(R.string.oegv_biometric_registaration_dialog_description));
        } else {
            biometricManager.setTitle(context.getString(R.string.biometric_registaration_dialog_title));
            biometricManager.setDescription(context.getString(R.string.biometric_registaration_dialog_description));
        }
        biometricManager.setNegativeButtonText(context.getString(R.string.button_cancel));
    }

    /**
     * Returns true either when the prompt was started or when key generation threw, in which case
     * the flow moves to the next view and no CSR is stored. Returns false when CSR preparation
     * throws or the biometric manager refuses to start.
     */
    public boolean confirmFingerprint(View v) {
        KeyPair kp;
        try {
            kp = KeystoreUtil.generateSecondFactorKeypair(context);
        } catch (Exception e) {
            gotoNextView();  // work without second factor signature key
            return true;
        }
        // Generate CSR
        try {
            Signature signature = CsrUtil.prepareSignature(kp.getPrivate());
            // tbs and info are built from the same public key and subject name, so the bytes
            // signed later match the request info embedded in the CSR.
            tbs = CsrUtil.getDataToSign(kp.getPublic(), "CommonName");
            info = CsrUtil.getRequestInfo(kp.getPublic(), "CommonName");

            // The Signature is handed to the prompt unsigned; it comes back through
            // onATBiometricManagerSucceeded once the user has authenticated.
            if (!biometricManager.execute(signature)) {
                LOGGER.error("error execute biometricmanager");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            return false;
        }
    }

    // ATBiometricManagerCallback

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
            default:
                LOGGER.debug("onATBiometricManagerError: (" + errCode + ") " + errString);
                if (!ThemeUtil.isOegv(context)) NotifyUser.displayBiometricErrorOther(fragmentActivity, errString);
                break;
        }
    }

    public void onATBiometricManagerSucceeded(Signature sig) {
        finishSignature(sig);
    }


    // End of ATBiometricManagerCallback

    private void finishSignature(Signature mySig) {
        try {
            mySig.update(tbs);
            LOGGER.debug("sign");
            byte[] sig = mySig.sign();

            // The algorithm identifier is fixed here and is not read from mySig.
            AlgorithmIdentifier ai = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11"));
            CertificationRequest certReq = new CertificationRequest(info, ai, new DERBitString(sig));


            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(certReq);
            byte[] ba = csr.getEncoded();
            String s = getCsrAsPem(ba);
            // s is null only when getCsrAsPem failed to write the PEM.
            if (s != null) {
                PreferenceData.setSecondFactorSigningKeyCSR(context, s);
                gotoNextView();
            } else {
                LOGGER.error("Error building CSR");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }
        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    /**
     * Wraps DER bytes in a PEM block labelled CERTIFICATE REQUEST. Returns null for null input or
     * when writing throws an IOException.
     */
    public static String getCsrAsPem(byte[] csr) {

        String result = null;
        if (csr != null) {
            StringWriter publicStringWriter = new StringWriter();
            try {
                PemWriter pemWriter = new PemWriter(publicStringWriter);
                pemWriter.writeObject(new PemObject("CERTIFICATE REQUEST", csr));
                // Flushing before toString makes sure the whole encoded block has reached the
                // StringWriter.
                pemWriter.flush();
                pemWriter.close();
                result = publicStringWriter.toString();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Replaces the current fragment with a new RegisterStep2Fragment. It is reached both after a
     * stored CSR and when no second-factor key could be made.
     */
    public  void gotoNextView() {
        RegisterStep2Fragment f = new RegisterStep2Fragment();
        FragmentUtil.replaceFragment(fragmentActivity, f);
    }
}
