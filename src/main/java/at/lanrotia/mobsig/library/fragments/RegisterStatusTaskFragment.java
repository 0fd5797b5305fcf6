/*
 * Shows a waiting screen while RegStatusTask asks the server for the registration status, then
 * decides where registration resumes. lastResponse and noErrorAndBackToQr are set beforehand and
 * matter only when the status is in-activation. In that case registration goes back to the QR step
 * in RegisterStep2Fragment, or to the TAN step with an error shown and the previous response
 * attached. An eID registration goes to EIDGetStatusFragment, and a finished app registration goes
 * to RequestTanFragment in activation mode. Any other OK status is reported as an expired
 * activation code.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.task.RegStatusTask;
import at.lanrotia.mobsig.library.task.RegStatusTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStatusTaskFragment extends DefaultFragment implements RegStatusTaskCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStatusTaskFragment.class);

    private View rootView = null;

    /**
     * Handed to RegistrationStep3TanFragment together with showError set to true.
     */
    public RegistrationResponse lastResponse = null;
    public boolean noErrorAndBackToQr = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.waiting_head);

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            // Only under the oegv theme is the back icon disabled on this waiting screen.
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        final TextView text = rootView.findViewById(R.id.waiting_text);
        if (text != null) {
            text.setText(R.string.waiting_loading_data);
        }

        RegStatusTask t = new RegStatusTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        t.execute();
        return rootView;
    }

    @Override
    public void regStatusFinished(RegStatusData resp) {
        // A response that is not OK ends here with GENERAL_ERROR before any status flag is read.
        if (!resp.isOK()) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return;
        }

        // eID registration is checked before in-activation, so a response reporting both goes to
        // EIDGetStatusFragment.
        if (resp.isEidReg()) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else if (resp.isInActivation()) {
            if (noErrorAndBackToQr) {
                RegisterStep2Fragment f = new RegisterStep2Fragment();
                FragmentUtil.replaceFragment(fragmentActivity, f);
            } else {
                RegistrationStep3TanFragment f = new RegistrationStep3TanFragment();
                f.showError = true;
                f.response = lastResponse;
                FragmentUtil.replaceFragment(fragmentActivity, f);
            }
        } else if (resp.isFinishedApp() || resp.isInActivation()) {
            RequestTanFragment f = new RequestTanFragment();
            f.activation = true;
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else {
            // Reached for an OK response that reports neither eID registration, in-activation, nor
            // a finished app registration.
            fragmentActivity.handleError(ResultCode.ACTIVATION_CODE_EXPIRED);
            LOGGER.debug("Activation code expired");
        }
    }

}
