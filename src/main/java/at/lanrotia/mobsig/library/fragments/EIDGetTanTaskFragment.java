/*
 * Shows a waiting screen while GetEidTanTask fetches the TAN list for the techId that
 * EIDGetStatusFragment set, together with the stored app token and the preRegistration flag.
 * eidTanReceived then looks only at the first TAN entry. A TAN-type entry opens EIDRegTanFragment
 * and a fingerprint entry opens EIDRegFingerprintFragment. An empty list falls back to
 * EIDGetStatusFragment.doVorregNoTan, and a failed status or unknown type ends with GENERAL_ERROR.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetEidTanTask;
import at.lanrotia.mobsig.library.task.GetEidTanTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDGetTanTaskFragment extends DefaultFragment implements GetEidTanTaskCallback
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDGetTanTaskFragment.class);

    private View rootView;
    /**
     * Both fields are set by the creator before the fragment is shown and are read only when the
     * task starts in onCreateView.
     */
    public String techId;
    public boolean preRegistration = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.waiting_head);

        rootView = null;
        if (ThemeUtil.isOegv(context))
        {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
        }
        else
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);

        TextView text = rootView.findViewById(R.id.waiting_text);
        if (null != text)
            text.setText(R.string.get_eid_status);

        String eidToken = PreferenceData.getAppToken(context);
        GetEidTanTask task = new GetEidTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, techId, eidToken, preRegistration);
        task.execute();

        return rootView;
    }


    /**
     * Async result of get eid tan status request
     */
    @Override
    public void eidTanReceived(TANResponse tanResponse)
    {
        LOGGER.debug("eidTanReceived with status " + tanResponse.getStatus() + "/" + tanResponse.getServerResponseCode());

        if (!tanResponse.isStatusOk())
        {
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return;
        }

        // With no TAN entries, doVorregNoTan gets null status data, so any message it shows uses
        // the no-date text.
        if (tanResponse.getTanData().isEmpty())
        {
            LOGGER.debug("tanList empty, new TAN required");
            EIDGetStatusFragment.doVorregNoTan(fragmentActivity, null);
            return;
        }

        TANData tandata = tanResponse.getTanData().get(0);
        // Types 0 and 5 lead to TAN entry and type 2 to fingerprint. Any other type gives
        // handleError(ResultCode.GENERAL_ERROR).
        if ((tandata.getAuthCodeType() == TANData.AUTH_CODE_TYPE_TAN) || (tandata.getAuthCodeType() == TANData.AUTH_CODE_TYPE_EID_Registrierung))
        {
            LOGGER.debug("start show tan view - 0/5");
            EIDRegTanFragment tanFragment = new EIDRegTanFragment();
            // The TAN screen receives the session id from the response along with the first entry.
            tanFragment.init(tanResponse.sessionId, tandata);
            FragmentUtil.replaceFragment(fragmentActivity, tanFragment);
        }
        else if (tandata.getAuthCodeType() == TANData.AUTH_CODE_TYPE_FINGERPRINT)
        {
            LOGGER.debug("request fingerprint");
            EIDRegFingerprintFragment fragment = new EIDRegFingerprintFragment();
            fragment.sessionId = tanResponse.sessionId;
            fragment.tanData = tandata;
            FragmentUtil.replaceFragment(fragmentActivity, fragment);
        }
        else
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
    }
}
