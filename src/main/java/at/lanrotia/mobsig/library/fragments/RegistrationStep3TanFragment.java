/*
 * Displays the activation code from a registration response, together with the browser URL where
 * it is entered. It hands off to RegisterStatusTaskFragment when the user moves on or goes back.
 * The next button and the back button or back press differ only in the noErrorAndBackToQr value
 * passed along with the response. A showError flag set before the fragment is resumed makes
 * onResume show an activation-not-finished notice once.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationStep3TanFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationStep3TanFragment.class);

    private View rootView = null;
    /**
     * Must be set before the view is created; when null, handleError(ResultCode.GENERAL_ERROR) runs and no view is
     * returned.
     */
    public RegistrationResponse response = null;
    /**
     * Cleared after the notice is shown, so a later resume does not show it again.
     */
    public boolean showError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = null;

        if (response == null) {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        LOGGER.debug("activationCodeRequested and received");

        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.register_3_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_3, container, false);
        } else {
            title = getActivity().getString(R.string.register_3_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_register_3, container, false);
        }

        TextView regURL = rootView.findViewById(R.id.register_4_url);
        if (regURL != null) {
            // OEGV shows a fixed URL string; other themes ask SignatureServerConfig for the URL of
            // the current server.
            if (ThemeUtil.isOegv(context)) {
                regURL.setText(getString(R.string.register_3_oegv_url));
            } else {
                regURL.setText(SignatureServerConfig.getBrowserURL(fragmentActivity.server));
            }
        }

        // A non-empty code must have at least five characters for substring(0, 5). For example,
        // "ABCDE12345" is shown as "ABCDE  -  12345". A null or empty code leaves the TAN view
        // untouched.
        String ac = response.getActivationCode();
        if (ac != null && !ac.equals("")) {
            String ac1 = ac.substring(0, 5);
            String ac2 = ac.substring(5);

            TextView tanView = rootView.findViewById(R.id.register_4_tan);
            if (tanView != null) {
                tanView.setText(ac1 + "  -  " + ac2);
            }
        }

        Button buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startRegStatus(false);
                }
            });
        }

        Button buttonBack = rootView.findViewById(R.id.buttonBack);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startRegStatus(true);
                }
            });
        }

        return rootView;
    }

    /**
     * The response is passed on with the flag: backToQr is true from the back button and back
     * press, and false from the next button.
     */
    private void startRegStatus(boolean backToQr) {
        RegisterStatusTaskFragment f = new RegisterStatusTaskFragment();
        f.lastResponse = response;
        f.noErrorAndBackToQr = backToQr;
        FragmentUtil.replaceFragment(fragmentActivity, f);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showError) {
            NotificationUtil.notify(fragmentActivity, getString(R.string.message_activation_not_finished_head), getString(R.string.message_activation_not_finished_body));
            showError = false;
        }
    }

    /**
     * A back press takes the same route as the back button and returns true.
     */
    @Override
    public boolean onBackPressed() {
        startRegStatus(true);
        return true;
    }
}
