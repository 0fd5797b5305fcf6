/*
 * Shows a waiting screen while RegisterTask registers the device with the activity's server, then
 * routes on the status of the response. The caller either sets qrIdentifier for a scanned
 * registration or sets activationCodeRequested with a null identifier. Either must be done before
 * onCreateView, because the task starts there. Error statuses end in the activity's handleError,
 * except a server message, which is shown to the user first.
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
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.RegisterTask;
import at.lanrotia.mobsig.library.task.RegisterTaskCallback;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterTaskFragment extends DefaultFragment implements RegisterTaskCallback, ConfirmCallbackInterface {

    /**
     * Identifies the server-message notice when confirm is called back.
     */
    private static final int NOTIFICATION_ID_SERVER_MESSAGE = 2;
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterTaskFragment.class);

    private View rootView = null;

    /**
     * Passed unchanged to RegisterTask; it is null on the activation-code path.
     */
    public String qrIdentifier;
    /**
     * Chooses the waiting text, and on success decides whether the response goes to the activation
     * code screen.
     */
    public boolean activationCodeRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);
        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
            if (activationCodeRequested)
                text.setText(R.string.waiting_loading_data);
            else {
                text.setText(R.string.waiting_register_qr);
            }
        }

        // A new task starts on every view creation, so creating the view again sends the request
        // again. The result comes back through registrationFinished.
        RegisterTask t = new RegisterTask(fragmentActivity.server, fragmentActivity.getApiKey(),
                context, this, qrIdentifier, fragmentActivity.deviceFriendlyName, fragmentActivity.hostAppId);
        t.execute();

        return rootView;
    }

    /**
     * On OK with an activation code requested, the response is passed on so the code can be
     * displayed. Otherwise the device is marked activated; the OEGV theme then finishes through
     * handleError(ResultCode.OK) instead of loading signer data.
     */
    public void registrationFinished(RegistrationResponse response) {
        if (response.getStatus() == Status.OK) {

            if (activationCodeRequested) {
                RegistrationStep3TanFragment f = new RegistrationStep3TanFragment();
                f.response = response;
                FragmentUtil.replaceFragment(fragmentActivity, f);

            } else {
                PreferenceData.setActivated(context, true);
                fragmentActivity.updateActivationState();
                if (ThemeUtil.isOegv(context))
                    fragmentActivity.handleError(ResultCode.OK);
                else
                    FragmentUtil.replaceFragment(fragmentActivity, LoadSignerDataFragment.class);
            }

        } else if (response.getStatus() == Status.NETWORK_ERROR) {
            // NETWORK_ERROR maps to NO_NETWORK; FAILURE and every unlisted status map to
            // GENERAL_ERROR.
            fragmentActivity.handleError(ResultCode.NO_NETWORK);

        } else if (response.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            // The server's message is shown; confirming it ends in handleError(ResultCode.GENERAL_ERROR).
            NotifyUser.notifyError(fragmentActivity, response.getErrorMessage(), this, NOTIFICATION_ID_SERVER_MESSAGE);

        } else if (response.getStatus() == Status.FAILURE) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);

        } else {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void confirm(int notificationId) {

        // Both branches end in GENERAL_ERROR; the separate branch only changes the log line.
        if (notificationId == NOTIFICATION_ID_SERVER_MESSAGE) {
            LOGGER.error("Handle NOTIFICATION_ID_SERVER_MESSAGE ok pressed");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

}
