/*
 * Shows a waiting screen and polls the server for the outcome of an activation, using the
 * PollingId that must be set before the view is created. onCreateView starts one SL2PollingTask.
 * pollingFinished then does one of three things: it starts another task while the response is
 * successful and still waiting, moves on to EIDGetStatusFragment once the response reports
 * finished, or otherwise refreshes the activation state and reports an error. Each poll is a new
 * task object, so polling proceeds as a chain of callbacks rather than a loop.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinishActivationFragment extends DefaultFragment implements SL2PollingTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(FinishActivationFragment.class);

    /**
     * Passed to every SL2PollingTask. It is first read in onCreateView, so it has to be assigned
     * before the fragment is shown.
     */
    public String PollingId = null;

    private View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);

        rootView = null;
        // ThemeUtil chooses between two waiting layouts; waiting_text is null-checked below in
        // case the chosen layout lacks it.
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        final TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
            text.setText(R.string.activation_is_finishing);
        }

        SL2PollingTask t = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
        t.execute();
        return rootView;
    }

    @Override
    public void pollingFinished(SL2PollingResponse response) {
        LOGGER.debug("pollingFinished");

        // A successful, still-waiting response schedules the next poll with the same id right
        // away; this method adds no delay or retry limit.
        if (response.wasSuccessful() && response.isWaiting()) {
            SL2PollingTask t = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
            t.execute();
        } else if (response.isFinished()) {
            LOGGER.debug("response.isFinished() success");
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else {
            LOGGER.error("pollingFinished erroneous");
            fragmentActivity.updateActivationState();
            fragmentActivity.handleError(ResultCode.OK_CERTIFICATE_ISSUE_AT_WORK);
        }
    }
}
