/*
 * Shows the QR scanning screen used during registration. Each decoded payload, whether it comes
 * from the camera view or the test-mode prompt, goes into one synchronized handler. That handler
 * sends the user to the next registration screen according to the payload's type field. Before any
 * routing, the payload's system field must agree with the stored server preference, and that
 * preference may be written as a side effect. The camera starts in onCreateView (or the test
 * prompt is shown instead), restarts in onResume, after a configuration change and after the
 * wrong-code notice is confirmed, and is paused in onPause and before the activation-code path.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreview;
import at.lanrotia.mobsig.library.qr.QrViewFinderAndPreviewListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.JsonUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.TestModePrompt;
import at.lanrotia.mobsig.library.util.TestModeQRInputCallback;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment handles the QR code input process.
 */
public class RegisterStep3Fragment extends DefaultFragment implements TestModeQRInputCallback, ConfirmCallbackInterface, QrViewFinderAndPreviewListener {

    /**
     * Passed to NotifyUser.notifyError and handed back through confirm, where it marks the
     * wrong-QR notice apart from any other confirmation.
     */
    private static final int NOTIFICATION_ID_WRONG_QR_CODE = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStep3Fragment.class);
    private View rootView = null;

    ViewGroup container;
    LayoutInflater inflater;

    /**
     * Latch set once a payload has been sent on to a next screen. Later payloads are ignored until
     * onCreateView resets it, so a duplicate scan cannot start a second registration.
     */
    private boolean qrCodeHandled = false;

    /**
     * Camera view that reports decoded text through onQrViewResult and failures through the two
     * exception callbacks. It is looked up in the inflated layout, so it stays null if the layout
     * has no such view.
     */
    private QrViewFinderAndPreview qrViewHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        // Both fields are reset because the same fragment instance can create its view again. A
        // latch left at true would make every new scan be ignored.
        rootView = null;
        qrCodeHandled = false;

        // Keeps the display on while scanning; onDestroyView clears the flag again.
        fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.register_2_oegv_title);
            // When helpTextId is 1 or 2, the OEGV title is replaced by the eID registration title.
            if (1 == fragmentActivity.helpTextId ||
                    2 == fragmentActivity.helpTextId) {
                title = getActivity().getString(R.string.oegv_eid_reg_title);

            }
            rootView = inflater.inflate(R.layout.fragment_oegv_register_2, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            title = getActivity().getString(R.string.register_2_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_register_2_horizontal, container, false);

            // The horizontal layout may contain up to four border views, and any of them may be
            // absent. Each one is null-checked before it gets the theme background color.
            int bgColor = ThemeUtil.getBgColor(fragmentActivity);

            View borderLeft = rootView.findViewById(R.id.border_left);
            if (null != borderLeft) {
                borderLeft.setBackgroundColor(bgColor);
            }

            View borderRight = rootView.findViewById(R.id.border_right);
            if (null != borderRight) {
                borderRight.setBackgroundColor(bgColor);
            }

            View borderBottom = rootView.findViewById(R.id.border_bottom);
            if (null != borderBottom) {
                borderBottom.setBackgroundColor(bgColor);
            }

            View borderTop = rootView.findViewById(R.id.border_top);
            if (null != borderTop) {
                borderTop.setBackgroundColor(bgColor);
            }
        }

        Button buttonNext = rootView.findViewById(R.id.buttonActivationCode);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    requestActivationCode(v);
                }
            });
        }

        qrViewHandler = rootView.findViewById(R.id.qrViewHandler);
        if (null != qrViewHandler) {
            // Registering this fragment as listener sends camera results to onQrViewResult and so
            // into handleQRCodeContent.
            qrViewHandler.setListener(this);
        }

        // In test mode the QR content is typed into a prompt and arrives through
        // onTestModeQRSucceeded or onTestModeQRError. The camera is not started in that case.
        if (fragmentActivity.testMode) {
            TestModePrompt.showQRCodeInput(context, this);
        } else {
            if (null != qrViewHandler) {
                qrViewHandler.initCamera();
            }
        }

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations take the same steps: the camera is paused first and then initialised
        // again, so it restarts after the configuration change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            qrViewHandler.pauseCamera();
            qrViewHandler.initCamera();

        } else if (newConfig.orientation ==
                Configuration.ORIENTATION_PORTRAIT) {

            qrViewHandler.pauseCamera();
            qrViewHandler.initCamera();
        }
    }

    /**
     * Leaves scanning for the activation-code path. The camera is paused first.
     * RegisterTaskFragment is then shown with no QR identifier and with activationCodeRequested
     * set, so on success it passes the server response to the activation code screen.
     */
    public void requestActivationCode(View v) {

        qrViewHandler.pauseCamera();

        RegisterTaskFragment f = new RegisterTaskFragment();
        f.qrIdentifier = null;
        f.activationCodeRequested = true;
        FragmentUtil.replaceFragment(fragmentActivity, f);
    }

    @Override
    public void onResume() {
        LOGGER.debug("onResume");

        // Matches onCreateView, where test mode never starts the camera either.
        if (!fragmentActivity.testMode) {
            qrViewHandler.initCamera();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        LOGGER.debug("onPause");

        // Paused in every mode, including test mode, where the camera was never started.
        qrViewHandler.pauseCamera();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroyView();
    }

    @Override
    public void onTestModeQRSucceeded(String qrcodeContent) {
        handleQRCodeContent(qrcodeContent);
    }

    @Override
    public void onTestModeQRError() {
        notifyWrongQrCode();
    }

    private void notifyWrongQrCode() {

        String message;

        if (ThemeUtil.isOegv(context))
            message = getString(R.string.register_2_oegv_error_wrong_qr_code);
        else
            message = getString(R.string.register_2_lanrotia_error_wrong_qr_code);

        // This fragment is passed as the callback, so dismissing the notice calls confirm with
        // NOTIFICATION_ID_WRONG_QR_CODE.
        NotifyUser.notifyError(fragmentActivity, message, this, NOTIFICATION_ID_WRONG_QR_CODE);
    }

    @Override
    public void confirm(int notificationId) {

        if (notificationId == NOTIFICATION_ID_WRONG_QR_CODE) {
            // Scanning starts again once the user has acknowledged a rejected code.
            qrViewHandler.initCamera();

        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    /**
     * Handle the succesfully processed QR code
     *
     * @param qrCodeData Content of QR code
     */
    private synchronized void handleQRCodeContent(String qrCodeData) {

        LOGGER.debug("Received qr code");

        // The camera and the test prompt both call in here. Once a code has been sent on, any
        // further result is dropped.
        if (qrCodeHandled) {
            LOGGER.warn("qrCodeHandled=true - abort!");
            return;
        }

        // The server check runs before any other payload field is read. On a mismatch the user is
        // told the code is wrong and the latch stays false, so another scan is accepted.
        if (!setServerFromQrCode(context, qrCodeData, PreferenceData.getServer(context))) {
            notifyWrongQrCode();
            qrCodeHandled = false;
            return;
        }

        // Read again because setServerFromQrCode may just have stored a server, so the activity
        // uses the server that matches the QR code.
        fragmentActivity.server = PreferenceData.getServer(context);

        // Example: a payload with a qridentifier and type "2" opens EIDRegisterTaskFragment with
        // preRegistration true and tanRequired false; type "3" reverses both flags; type "1" opens
        // RegisterTaskFragment.
        final String qrIdentifier = JsonUtil.parse("qridentifier", qrCodeData);
        final String type = JsonUtil.parse("type", qrCodeData);

        // A missing identifier rejects the code whatever its type is.
        if (qrIdentifier == null) {
            LOGGER.debug("qrIdentifier==null ; start notifyWrongQrCode");
            notifyWrongQrCode();
        } else if ("1".equals(type)) {
            LOGGER.debug("type==1 ; start RegisterTaskFragment");
            RegisterTaskFragment f = new RegisterTaskFragment();
            f.qrIdentifier = qrIdentifier;
            FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, f);
            qrCodeHandled = true;
        } else if ("2".equals(type)) {
            LOGGER.debug("type==2 ; start EIDRegisterTaskFragment, prereg");
            EIDRegisterTaskFragment f = new EIDRegisterTaskFragment();
            f.tanRequired = false;
            f.qrIdentifier = qrIdentifier;
            f.qrCodeData = qrCodeData;
            f.preRegistration = true;
            FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, f);
            qrCodeHandled = true;
        } else if ("3".equals(type)) {
            LOGGER.debug("type==1 ; start EIDRegisterTaskFragment, tanrequired");
            EIDRegisterTaskFragment f = new EIDRegisterTaskFragment();
            f.tanRequired = true;
            f.qrIdentifier = qrIdentifier;
            f.qrCodeData = qrCodeData;
            f.preRegistration = false;
            FragmentUtil.clearBackstackAndSetNewTopActivity(fragmentActivity, f);
            qrCodeHandled = true;
        } else {
            // A type that is missing or is not "1", "2" or "3" rejects the code and leaves the
            // latch open for another scan.
            LOGGER.debug("else ; start notifyWrongQrCode");
            notifyWrongQrCode();
            qrCodeHandled = false;
        }
    }

    /**
     * Maps the QR "system" field to a server. With an "automatic" (or empty) preference, any of
     * the three known systems is accepted and its server stored. Otherwise the QR system must
     * match the configured server: preference Server.ACCEPTANCE with system "abnahme" returns
     * true, with "atrustecht" returns false and leaves the preference unchanged. A missing or
     * empty system field returns false.
     */
    private static boolean setServerFromQrCode(Context context, String qrCodeData, String defaultServer) {
        final String qrSystem = JsonUtil.parse("system", qrCodeData);

        if (qrSystem == null || qrSystem.isEmpty()) {
            LOGGER.error("Parsing server from qr code failed");
            return false;
        }

        // Worked example: with an empty preference and system "test1", defaultServer becomes
        // "automatic", Server.TEST is stored and the method returns true.
        if (defaultServer == null || defaultServer.isEmpty())
            defaultServer = "automatic";

        if (defaultServer.equals("automatic")) {
            if (qrSystem.equals("atrustecht")) {
                PreferenceData.setServer(context, Server.PRODUCTION);
            } else if (qrSystem.equals("abnahme")) {
                PreferenceData.setServer(context, Server.ACCEPTANCE);
            } else if (qrSystem.equals("test1")) {
                PreferenceData.setServer(context, Server.TEST);
            } else {
                return false; // no ready made server found
            }
        } else {
            // When the preference is fixed, it is only ever rewritten with its own value.
            if (qrSystem.equals("atrustecht") && defaultServer.equals(Server.PRODUCTION)) {
                PreferenceData.setServer(context, Server.PRODUCTION);
            } else if (qrSystem.equals("abnahme") && defaultServer.equals(Server.ACCEPTANCE)) {
                PreferenceData.setServer(context, Server.ACCEPTANCE);
            } else if (qrSystem.equals("test1") && defaultServer.equals(Server.TEST)) {
                PreferenceData.setServer(context, Server.TEST);
            } else {
                return false; // server provided in qr code differs from server in pref file
            }
        }
        return true;
    }

    /**
     * Both camera failure callbacks end in NotifyUser.displayFrameworkBugMessageAndExit; the
     * exception itself is not looked at.
     */
    public void onQrViewException(Exception e) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    public void onQrViewRuntimeException(RuntimeException e) {
        NotifyUser.displayFrameworkBugMessageAndExit(fragmentActivity);
    }

    public void onQrViewResult(String rawResult) {
        handleQRCodeContent(rawResult);
    }
}
