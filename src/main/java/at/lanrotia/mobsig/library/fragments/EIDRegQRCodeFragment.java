/*
 * Reads an eID registration QR code, checks it locally and sends it to the server with the TAN and
 * session id. Codes arrive from the camera view through onQrViewResult or, in test mode, from a
 * typed prompt through onTestModeQRSucceeded. Both paths go to handleQRCodeContent, which pauses
 * the camera and then either rejects the code or starts SendQrCodeTask. A rejection shows a notice
 * whose confirmation restarts the camera. handleQrResponse then moves to EIDGetStatusFragment,
 * shows the notice again or reports an error; tanData and sessionId must be set before a code is
 * sent.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener;
import at.lanrotia.mobsig.library.task.SendQrCodeTask;
import at.lanrotia.mobsig.library.task.SendQrCodeTaskListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.JsonUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.TestModePrompt;
import at.lanrotia.mobsig.library.util.TestModeQRInputCallback;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegQRCodeFragment extends DefaultFragment implements TestModeQRInputCallback, ConfirmCallbackInterface,
        QrViewFinderAndPreviewListener, SendQrCodeTaskListener {

    /**
     * Passed with the wrong-code notice and matched in confirm. Any other id reaching confirm ends
     * in a general error.
     */
    private static final int NOTIFICATION_ID_WRONG_QR_CODE = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegQRCodeFragment.class);
    private QrViewFinderAndPreview qrViewHandler;
    private ProgressBar progressBar = null;
    public TANData tanData;
    public String sessionId;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getString(R.string.lanrotia_eid_reg_title);
        // Keeps the screen on while scanning. onPause clears the flag and onResume adds it again,
        // so it holds only while the fragment is in the foreground.
        fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_qrcode, container, false);

        // Each of the four border views, when the layout has it, takes the theme background color.
        int bgColor = ThemeUtil.getBgColor(fragmentActivity);

        View borderLeft = rootView.findViewById(R.id.border_left);
        if (borderLeft != null) {
            borderLeft.setBackgroundColor(bgColor);
        }
        View borderRight = rootView.findViewById(R.id.border_right);
        if (borderRight != null) {
            borderRight.setBackgroundColor(bgColor);
        }
        View borderBottom = rootView.findViewById(R.id.border_bottom);
        if (borderBottom != null) {
            borderBottom.setBackgroundColor(bgColor);
        }
        View borderTop = rootView.findViewById(R.id.border_top);
        if (borderTop != null) {
            borderTop.setBackgroundColor(bgColor);
        }

        progressBar = rootView.findViewById(R.id.progressBar3);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // The camera view reports results and errors back to this fragment through the listener
        // methods below.
        qrViewHandler = rootView.findViewById(R.id.qrViewHandler);
        if(qrViewHandler != null) {
            qrViewHandler.setListener(this);
        }

        // In test mode the code comes from a typed prompt instead of the camera, so onResume does
        // not start it either.
        if(fragmentActivity.testMode) {
            TestModePrompt.showQRCodeInput(context, this);
        } else {
            if(qrViewHandler != null) {
                qrViewHandler.initCamera();
            }
        }
        return rootView;
    }

    /**
     * Outside test mode the camera starts on every resume; it pauses on every pause, so it runs
     * only while the fragment is in the foreground.
     */
    @Override
    public void onResume() {

        LOGGER.debug("onResume");
        fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!fragmentActivity.testMode) {
            qrViewHandler.initCamera();
        }
        super.onResume();
    }

    @Override
    public void onPause() {

        LOGGER.debug("onPause");
        fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        qrViewHandler.pauseCamera();
        super.onPause();
    }


    /**
     * Only shows the progress bar. There is no button here to disable, since input comes from the
     * camera or the prompt.
     */
    private void disableView() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void enableView() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTestModeQRSucceeded(String qrcodeContent) {
        handleQRCodeContent(qrcodeContent);
    }

    @Override
    public void onTestModeQRError() {
        notifyWrongQrCode();
    }

    /**
     * When the user confirms the notice, confirm is called with NOTIFICATION_ID_WRONG_QR_CODE,
     * which restarts the camera.
     */
    private void notifyWrongQrCode() {
        String message = getString(R.string.eid_reg_lanrotia_error_wrong_qr_eid_reg);
        NotifyUser.notifyError(fragmentActivity, message, this, NOTIFICATION_ID_WRONG_QR_CODE);
    }

    @Override
    public void confirm(int notificationId) {
        if (notificationId == NOTIFICATION_ID_WRONG_QR_CODE) {
            // Restarts the camera that handleQRCodeContent paused before the code was rejected.
            qrViewHandler.initCamera();
        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    private void handleQRCodeContent(String qrCodeData) {
        LOGGER.debug("Received qr code " + qrCodeData);
        // Pausing first keeps the camera stopped while this code is checked or sent. Every
        // rejection path leaves it paused until the notice is confirmed.
        qrViewHandler.pauseCamera();
        disableView();
        // The code is treated as JSON. A missing or empty "system" field rejects it before
        // anything else is read.
        String qrSystem = JsonUtil.parse("system", qrCodeData);
        String curSystem = PreferenceData.getServer(context);
        if (qrSystem == null || qrSystem.isEmpty()) {
            LOGGER.error("Parsing server from qr code failed");
            notifyWrongQrCode();
            enableView();
            return;
        }
        // a known system in the qr code must match the configured server
        if ((qrSystem.equals("atrustecht") && !curSystem.equals(Server.PRODUCTION)) ||
                (qrSystem.equals("abnahme") && !curSystem.equals(Server.ACCEPTANCE)) ||
                (qrSystem.equals("test1") && !curSystem.equals(Server.TEST))) {
            // Each of the three known system names must pair with its server constant: "abnahme"
            // passes with ACCEPTANCE but is rejected with TEST. A non-empty name other than these
            // three passes this check.
            LOGGER.error("Parsing server from qr code failed qrcode= " + qrSystem + " and prefdata=" + curSystem);
            notifyWrongQrCode();
            enableView();
            return;
        }

        // qridentifier only has to be present; its value is not checked here. type must be exactly
        // the string "4", and a missing type fails because "4".equals(null) is false.
        String qrIdentifier = JsonUtil.parse("qridentifier", qrCodeData);
        String type = JsonUtil.parse("type", qrCodeData);
        if (qrIdentifier == null) {
            LOGGER.debug("qrIdentifier==null ; start notifyWrongQrCode");
            notifyWrongQrCode();
            enableView();
            return;
        }

        if (!"4".equals(type)) {
            // wrong qr code type
            LOGGER.debug("wrong qrcode for eid post activation " + type);
            notifyWrongQrCode();
            enableView();
            return;
        }

        // everything ok, send the qr code
        String server = PreferenceData.getServer(context);
        // Server and API key are read from preferences at send time.
        String apiKey = PreferenceData.getApiKey(context);

        // The whole raw QR string is sent, not the parsed fields. tanData must be non-null here.
        SendQrCodeTask task = new SendQrCodeTask(server, apiKey, context, this, tanData.getTan(), qrCodeData, sessionId);
        task.execute();
    }

    @Override
    public void onQrViewException(Exception e) {
        // Any failure of the camera view, checked or runtime, shows the framework error message
        // and exits.
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    @Override
    public void onQrViewRuntimeException(RuntimeException e) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    @Override
    public void onQrViewResult(String rawResult) {
        handleQRCodeContent(rawResult);
    }

    @Override
    public void handleQrResponse(QRStatus response) {
        // OK moves to the status screen. NETWORK_ERROR becomes NO_NETWORK. WRONG_QR_CODE shows the
        // notice so the user can rescan. Any other value is a general error.
        if (response == QRStatus.OK) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
            enableView();
        } else if (response == QRStatus.NETWORK_ERROR) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
        } else if (response == QRStatus.WRONG_QR_CODE) {
            notifyWrongQrCode();
            enableView();
        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }
}
