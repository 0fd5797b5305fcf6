/*
 * Shows a waiting screen while GetTanTask fetches TAN data for the activity's server, then routes
 * on the response. Two public flags, set before the view is created, decide what an OK response
 * means. With eidFingerprint the first TAN goes to SLCommand.handleEidTan, with activation the
 * device is marked activated, and with neither the list goes to handleValidTanResponse. For OTHER
 * responses, the numeric server code and the theme choose between a handleError result,
 * NotActivatedFragment or the start screen.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTanFragment extends DefaultFragment implements GetTanTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestTanFragment.class);

    private View rootView;

    /**
     * Checked first in receivedTanOk, so it takes precedence over activation when both are set.
     */
    public boolean eidFingerprint = false;
    /**
     * Also changes how server codes 101, 102 and 103 are handled.
     */
    public boolean activation = false;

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
            text.setText(R.string.waiting_get_tan);
        }

        // The result comes back through receivedTanResponse.
        GetTanTask task = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        task.execute();

        return rootView;
    }

    /**
     * Receives and processes TAN List.
     */
    @Override
    public void receivedTanResponse(TANResponse tResponse) {

        // OK is routed by the flags. USER_MESSAGE shows the server text. NETWORK_ERROR becomes
        // NO_NETWORK. FATAL, any unlisted status and any unmatched server code become
        // GENERAL_ERROR.
        final TANResponseStatus status = tResponse.getStatus();

        if (TANResponseStatus.OK == status) {
            receivedTanOk(tResponse);

        } else if (TANResponseStatus.USER_MESSAGE == status) {
            ErrorMsgFragment.showUserMessage(fragmentActivity, tResponse.errorMessage);

        } else if (TANResponseStatus.NETWORK_ERROR == status) {
            fragmentActivity.handleError(ResultCode.NO_NETWORK);

        } else if (TANResponseStatus.FATAL == status) {
            LOGGER.error("Error loading AES key");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);

        } else if (TANResponseStatus.OTHER == status) {

            // Example: code 101 with activation false under a non-OEGV theme opens
            // NotActivatedFragment with errorInActivation false; the same code with activation
            // true goes back to the start screen.
            final Integer respcode = tResponse.getServerResponseCode();

            if (101 == respcode) {
                LOGGER.debug("BKU_ERROR_NOT_ACTIVATED - Activation code expired?");

                if (ThemeUtil.isOegv(context)) {

                    if (activation) {
                        fragmentActivity.handleError(ResultCode.ACTIVATION_CODE_EXPIRED);
                    } else {
                        fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                    }

                } else {
                    if (!activation) {
                        NotActivatedFragment f = new NotActivatedFragment();
                        f.errorInActivation = false;
                        FragmentUtil.replaceFragment(fragmentActivity, f);
                        return;

                    } else {
                        fragmentActivity.goToStartFragment();
                    }
                }

            } else if (102 == respcode || 103 == respcode) {

                // handleError(ResultCode.NOT_REGISTERED) runs only in the OEGV theme branch.
                LOGGER.debug("Registration not finished");

                // Here OEGV gets NOT_REGISTERED whatever the activation flag is, unlike code 101.
                if (ThemeUtil.isOegv(context)) {
                    fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                } else {
                    if (activation) {
                        fragmentActivity.goToStartFragment();
                    } else {
                        NotActivatedFragment f = new NotActivatedFragment();
                        // This differs from the non-OEGV code 101 path only in errorInActivation
                        // being true.
                        f.errorInActivation = true;
                        FragmentUtil.replaceFragment(fragmentActivity, f);
                    }
                }

            } else if (104 == respcode) {
                // Codes 104 and 105 both map to GENERAL_ERROR, while 113 and 114 map to the
                // certificate results.
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);

            } else if (105 == respcode) {
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);

            } else if (113 == respcode) {
                fragmentActivity.handleError(ResultCode.CERTIFICATE_EXPIRED);

            } else if (114 == respcode) {
                fragmentActivity.handleError(ResultCode.CERTIFICATE_REVOKED);

            } else {
                LOGGER.error("Error loading AES key");
                fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            }

        } else {
            LOGGER.error("Error loading AES key");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    private void receivedTanOk(TANResponse tResponse) {

        if (eidFingerprint) {
            //TAN valid for eid home

            if (tResponse.getTanData() == null || tResponse.getTanData().size() == 0) {
                LOGGER.error("No TAN data received");

                EIDRegNoTanFragment f = new EIDRegNoTanFragment();
                f.EidHome = true;
                FragmentUtil.replaceFragment(fragmentActivity, f);
            } else {
                LOGGER.debug("start show tan view - eidFingerprint");
                SLCommand.handleEidTan(fragmentActivity, tResponse.sessionId, tResponse.getTanData().get(0));
            }

        } else if (activation) {
            //TAN valid for activation

            PreferenceData.setActivated(context, true);
            // Same success steps as in RegisterTaskFragment: the stored flag is set and the
            // activity refreshed, then OEGV finishes with OK while other themes load signer data.
            fragmentActivity.updateActivationState();

            if (ThemeUtil.isOegv(context))
                fragmentActivity.handleError(ResultCode.OK);
            else
                FragmentUtil.replaceFragment(fragmentActivity, LoadSignerDataFragment.class);
        } else {
            //normal TAN OK

            List<TANData> tanData = tResponse.getTanData();
            String sessionId = tResponse.sessionId;

            LOGGER.debug("Received " + tanData.size() + " TANs for SessionId " + sessionId);

            handleValidTanResponse(fragmentActivity, sessionId, tanData);
        }
    }

    /**
     * Static so other screens can reuse it. A null list gives handleError(ResultCode.GENERAL_ERROR). An empty list goes
     * to the eID status screen in eidRegMode; otherwise it goes to a no-TAN screen chosen by
     * helpTextId. One TAN is handled directly, and several are offered for selection. The
     * eidRegMode check must come before the generic empty case.
     */
    public static void handleValidTanResponse(BaseAppCompatActivity fragmentActivity, String sessionId, List<TANData> tanData) {
        //normal TAN OK

        if (tanData == null) {
            // Example: with eidRegMode false and an empty list, helpTextId 1 opens
            // EIDRegNoTanFragment and any other value, such as 2, opens SignNoTanFragment.
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        } else if (fragmentActivity.eidRegMode && tanData.size() == 0) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else if (tanData.size() == 0) {

            if (1 == fragmentActivity.helpTextId)
                FragmentUtil.replaceFragment(fragmentActivity, EIDRegNoTanFragment.class);
            else
                FragmentUtil.replaceFragment(fragmentActivity, SignNoTanFragment.class);

        } else if (tanData.size() == 1) {
            // A single TAN skips the selection list and goes straight to SLCommand.handleSL1Tan.
            final TANData data = tanData.get(0);
            SLCommand.handleSL1Tan(fragmentActivity, sessionId, data);

        } else {
            // display select tan fragment
            TanListViewFragment f = new TanListViewFragment();
            // The session id and the full list are handed over through init before the fragment is
            // shown.
            f.init(sessionId, tanData);
            FragmentUtil.replaceFragment(fragmentActivity, f);
        }
    }

}
