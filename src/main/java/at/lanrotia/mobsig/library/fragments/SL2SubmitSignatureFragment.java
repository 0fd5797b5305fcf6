/*
 * Waiting screen that submits a Base64 signature, TAN and session id through
 * SL2PollingIdSubmitSignatureTask. On success it opens SL2PollingFragment with the received
 * polling id and the same session id. init must be called before the view is created, otherwise
 * the task is built with nulls.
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
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitSignatureTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2SubmitSignatureFragment extends DefaultFragment implements SL2PollingIdListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2SubmitSignatureFragment.class);

    private String sigB64 = null;
    private String tan = null;
    private String sessionId = null;
    private View rootView = null;

    public SL2SubmitSignatureFragment() {
    }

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
        if (text != null)
            text.setText(R.string.waiting_after_fingerprint);

        // Started from onCreateView, so each view creation submits again.
        SL2PollingIdSubmitSignatureTask t = new SL2PollingIdSubmitSignatureTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sigB64, sessionId, tan);
        t.execute();

        return rootView;
    }

    /**
     * Stores the values read by onCreateView when it builds the submit task.
     */
    public void init(String sigB64, String tan, String sessionId) {
        this.sigB64 = sigB64;
        this.tan = tan;
        this.sessionId = sessionId;
    }

    /**
     * Handle the result from Polling Id Task
     *
     * @param response The response object
     */
    @Override
    public void pollingIdReceived(SL2IdResponse response) {
        LOGGER.debug("pollingIdReceived");
        if (response.wasSuccessful()) {
            // Load the next fragment with received polling Id
            SL2PollingFragment f = new SL2PollingFragment();
            f.PollingId = response.getPollingId();
            f.SessionId = sessionId;
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else {
            // Errors are checked in this order: a network status gives NO_NETWORK, then a
            // non-empty server message is shown to the user, and otherwise the response status
            // goes to the activity.
            if (response.getStatus() == Status.NETWORK_ERROR) {
                fragmentActivity.handleError(ResultCode.NO_NETWORK);
            } else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
                NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
            } else {
                LOGGER.error("pollingIdReceived erroneous");
                fragmentActivity.handleError(response.getStatus());
            }
        }
    }

}
