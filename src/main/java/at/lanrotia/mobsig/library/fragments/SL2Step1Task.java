/*
 * Waiting screen that reads the SL2 command from the activity's intent and starts SL2Task1 with
 * it. Before starting, it copies optional reqID and transactionID values from the command into the
 * activity. It identifies the caller by the first of these that is present: app name and
 * signature, package name with the public key from the package's signing certificate, or referrer
 * URI. If none is present it passes empty strings. On the task callback it moves on to
 * SL2PasswordFragment with the session id, or reports the error.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.task.SL2Task1;
import at.lanrotia.mobsig.library.task.SL2Task1Listener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2Step1Task extends DefaultFragment implements SL2Task1Listener {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);
        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            // The OEGV theme also hides the back icon while the task runs.
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null)
            text.setText(R.string.waiting_loading_data);

        // Called on every onCreateView, so each view creation starts a new task.
        startSubmitCommandTask();
        return rootView;
    }

    /**
     * Start SL2 Task 1
     */
    public void startSubmitCommandTask() {
        // Get the command from asynchronous request or intent
        String sl2command = SLCommand.parseCommand(fragmentActivity.getIntent());
        // A null or empty command ends the flow with FAILURE and starts no task.
        if (sl2command == null || sl2command.isEmpty()) {
            // no command
            fragmentActivity.handleError(Status.FAILURE, true);
            return;
        } else {
            LOGGER.debug("Received command " + sl2command);
        }

        try {
            // The command is URL-safe Base64 of UTF-8 JSON, as the VDA adapter encodes it. reqID and transactionID are both optional.
            // Parse failures are only logged, and the raw command is still sent to the task.
            String decodedCommand = new String(android.util.Base64.decode(sl2command, android.util.Base64.URL_SAFE), "UTF-8");
            JSONObject jsonObject = new JSONObject(decodedCommand);
            if (jsonObject.has("reqID")) {
                fragmentActivity.reqID = jsonObject.getString("reqID");
                LOGGER.debug("reqID = " + fragmentActivity.reqID);
            }
            if (jsonObject.has("transactionID")) {
                fragmentActivity.transactionID = jsonObject.getString("transactionID");
                LOGGER.debug("transactionID = " + fragmentActivity.transactionID);
            }
        } catch (Exception e) {
            LOGGER.error("Error parsing sl2command", e);
        }

        SL2Task1 t1;
        if (fragmentActivity.appName != null) {
            t1 = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2command, fragmentActivity.slIPCReturnUrl, fragmentActivity.appName, fragmentActivity.appSignature);
        } else if (fragmentActivity.packageName != null) {
            String pubkey = getPubKey(fragmentActivity.packageName);
            t1 = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2command, fragmentActivity.slIPCReturnUrl, fragmentActivity.packageName, pubkey);
        } else if (fragmentActivity.referrerUri != null) {
            String refPackage = fragmentActivity.referrerUri;
            if (refPackage.startsWith("android-app://"))
                refPackage = refPackage.replace("android-app://", "");
            t1 = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2command, fragmentActivity.slIPCReturnUrl, refPackage, "");

        } else {
            t1 = new SL2Task1(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sl2command, fragmentActivity.slIPCReturnUrl, "", "");
        }
        t1.execute();
    }

    /**
     * Returns the text form of the public key of the first signing certificate. The result is an
     * empty string when the package has no signatures or when any step throws.
     */
    private String getPubKey(String _packageName) {
        PackageManager packageManager = fragmentActivity.getApplicationContext().getPackageManager();
        PackageInfo packageInfo = null;
        String pubkey = "";
        try {
            packageInfo = packageManager.getPackageInfo(_packageName, PackageManager.GET_SIGNATURES);

            if (packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                byte[] certBytes = signature.toByteArray();
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                InputStream in = new ByteArrayInputStream(certBytes);
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);

                PublicKey pk = cert.getPublicKey();
                LOGGER.debug("pk.toString(): " + pk.toString());

                pubkey = pk.toString();
            }
        } catch (Exception e) {
            LOGGER.error("Exception: ", e);
        }
        return pubkey;
    }

    /**
     * Callback methods
     **/
    @Override
    public void task1finished(SL2Response response) {
        LOGGER.debug("Task 1 finished");
        // Error codes are checked only when the status is not ERROR_WITH_USER_MESSAGE: 113 maps to
        // CERTIFICATE_EXPIRED, 114 to CERTIFICATE_REVOKED, and anything else passes the response
        // status to the activity.
        if (response.wasSuccessful()) {
            SL2PasswordFragment f = new SL2PasswordFragment();
            f.SessionId = response.getSessionId();
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else {
            if (response.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
                ErrorMsgFragment.showUserMessage(fragmentActivity, response.getErrorMessage());
            } else {
                Integer errCode = response.getErrorCode();
                LOGGER.error("Task 1 erroneous " + response.getStatus() + "/" + errCode.toString());
                if (113 == errCode) {
                    fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED, true);
                } else if (114 == errCode) {
                    fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED, true);
                } else {
                    fragmentActivity.handleError(response.getStatus(), true);
                }
            }
        }
    }
}
