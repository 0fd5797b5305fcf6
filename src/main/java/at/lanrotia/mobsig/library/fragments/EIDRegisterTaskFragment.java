/*
 * Shows a waiting screen and immediately starts PreRegisterTask with qrIdentifier, the device
 * friendly name, the host app id and the preRegistration flag. The result comes back to
 * preRegistrationFinished. On OK it stores the e-ID flag and replaces itself with
 * EIDGetStatusFragment. Failures go to the activity's error handling, except a server message,
 * which is first shown to the user and, once confirmed, also ends in a general error. The public
 * fields must be set before the view is created, because the task starts in onCreateView.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.PreRegisterTask;
import at.lanrotia.mobsig.library.task.PreRegisterTaskCallback;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegisterTaskFragment extends DefaultFragment implements PreRegisterTaskCallback, ConfirmCallbackInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegisterTaskFragment.class);

    /**
     * Tags the server-message dialog so confirm can tell its callback apart from others.
     */
    private static final int NOTIFICATION_ID_SERVER_MESSAGE = 2;
    private View rootView = null;
    /**
     * Sent to the server as the QR identifier when the task starts.
     */
    public String qrIdentifier = null;
    /**
     * Forwarded to EIDGetStatusFragment only when tanRequired is true.
     */
    public String qrCodeData = null;
    public boolean preRegistration = true;
    public boolean tanRequired = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.waiting_head);

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
            fragmentActivity.disableBackIcon();
        }

        TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
            text.setText(R.string.waiting_register_qr);
        }

        // Started inside onCreateView, so every recreation of the view sends a new
        // pre-registration request.
        PreRegisterTask t = new PreRegisterTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this,
                qrIdentifier, fragmentActivity.deviceFriendlyName, fragmentActivity.hostAppId, preRegistration);
        t.execute();

        return rootView;
    }


    @Override
    public void preRegistrationFinished(PreRegistrationResponse response) {
        LOGGER.debug("preRegistrationFinished with status=" + response.getStatus().toString());
        if (response.getStatus() == Status.OK) {
            // The preference flag is written before navigation, so it is set even if the next
            // screen fails.
            PreferenceData.setEidFlag(context, true);

            // navigate to EIDGetStatusFragment
            EIDGetStatusFragment f = new EIDGetStatusFragment();
            // Without tanRequired, the new fragment keeps its own default qrCodeData.
            if (tanRequired) {
                f.qrCodeData = this.qrCodeData;
            }
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else if (response.getStatus() == Status.NETWORK_ERROR) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK);
        } else if (response.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            // Passing this and NOTIFICATION_ID_SERVER_MESSAGE routes the user's confirmation back
            // into confirm.
            NotifyUser.notifyError(fragmentActivity, response.getErrorMessage(), this, NOTIFICATION_ID_SERVER_MESSAGE);
        } else if (response.getStatus() == Status.FAILURE) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void confirm(int notificationId) {
        // Both branches end in GENERAL_ERROR; only the log text tells a known id from an unknown
        // one.
        if (notificationId == NOTIFICATION_ID_SERVER_MESSAGE) {
            LOGGER.error("Handle NOTIFICATION_ID_SERVER_MESSAGE ok pressed");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }
}
