/*
 * Shows a waiting screen while GetSignerInfoTask fetches signer information with the activity's
 * server and API key, then routes on the result. A null response becomes a failure, and
 * ERROR_WITH_USER_MESSAGE shows the server's text. On OK the first-factor id is stored as the last
 * phone number and SL2Step1Task is opened. Any other status maps its numeric error code to a
 * ResultCode. The task is started from onCreateView, so a new fetch begins each time the view is
 * created.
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
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSignerInfoFragment extends DefaultFragment implements GetSignerInfoTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);

    private View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        final TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
            text.setText(R.string.waiting_loading_data);
        }

        // Takes the server from fragmentActivity.server, whereas LoadSignerDataFragment reads it
        // from PreferenceData.
        GetSignerInfoTask t = new GetSignerInfoTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        t.execute();
        return rootView;
    }

    @Override
    public void signerInfoReceived(SL2SignerInfoResponse signerInfo) {
        // Null is handled as a failed request before getStatus is called on the response.
        if (signerInfo == null) {
            LOGGER.error("signerInfoResponse == null");
            fragmentActivity.handleError(Status.FAILURE, true);
        } else if (signerInfo.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            ErrorMsgFragment.showUserMessage(fragmentActivity, signerInfo.getErrorMessage());
        } else if (signerInfo.getStatus() == Status.OK) {
            // Stores the signer's first-factor id in PreferenceData as the last phone number
            // before leaving this screen.
            PreferenceData.setLastPhoneNumber(context, signerInfo.getSignatorData().firstfactorId);
            FragmentUtil.replaceFragment(fragmentActivity, SL2Step1Task.class);
        } else {
            // For any other status the error code is read and logged. For example, code 114 leads
            // to CERTIFICATE_REVOKED, and any code other than 113 or 114 falls back to
            // GENERAL_ERROR. Each of these error paths passes true to handleError.
            final Integer errCode = signerInfo.getErrorCode();
            LOGGER.error("signerInfoResponse has wrong status " + signerInfo.getStatus() + "/" + errCode.toString());
            if (113 == errCode) {
                fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED, true);
            } else if (114 == errCode) {
                fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED, true);
            } else {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR, true);
            }
        }
    }
}
