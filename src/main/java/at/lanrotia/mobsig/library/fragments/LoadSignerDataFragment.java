/*
 * Clears any saved signer data, then fetches fresh signer information from the server stored in
 * PreferenceData while a waiting screen is shown. signerInfoReceived is the task's callback. On an
 * OK status it saves the signatory data, refreshes the activity's activation state and then
 * replaces itself with SignNoTanFragment, in that order. Any other status is only logged and
 * leaves the waiting screen in place.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSignerDataFragment extends DefaultFragment implements GetSignerInfoTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadSignerDataFragment.class);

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
            text.setText(R.string.waiting_get_tan);
        }

        // clear saved signer info
        SignerData.clear(context);

        // Reads the server address from stored preferences rather than from
        // fragmentActivity.server.
        String server = PreferenceData.getServer(context);
        String apiKey = fragmentActivity.getApiKey();
        GetSignerInfoTask task = new GetSignerInfoTask(server, apiKey, context, this);
        task.execute();
        return rootView;
    }

    @Override
    public void signerInfoReceived(SL2SignerInfoResponse signerInfo) {
        LOGGER.debug("Received signer info with status " + signerInfo.getStatus());
        // Only OK triggers any action; because onCreateView cleared SignerData first, a non-OK
        // answer leaves it cleared.
        if (signerInfo.getStatus() == Status.OK) {
            SignerData.saveSignatorData(context, signerInfo.getSignatorData());
            fragmentActivity.updateActivationState();

            FragmentUtil.replaceFragment(fragmentActivity, SignNoTanFragment.class);
        }
    }
}
