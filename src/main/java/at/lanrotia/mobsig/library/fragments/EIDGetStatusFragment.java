/*
 * Shows a waiting screen while GetEidStatusTask asks the server for the EID registration state,
 * using qrCodeData and the app token stored in preferences. eidStatusReceived then routes the flow
 * by the eidStatus number in the reply. Depending on that number it replaces this fragment with
 * the next step, shows a message through EIDMessageFragment, or ends with a result code via
 * handleError. doRegEidStep1 and the static doVorregNoTan build the closing messages, picking
 * texts by theme and by whether the status data carries a validity date. doVorregNoTan is also
 * called by EIDGetTanTaskFragment when no TAN is returned.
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
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetEidStatusTask;
import at.lanrotia.mobsig.library.task.GetEidStatusTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDGetStatusFragment extends DefaultFragment implements GetEidStatusTaskCallback
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDGetStatusFragment.class);
    private View rootView;

    public String qrCodeData = null;  // the request data for qr-client


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.waiting_head);

        rootView = null;
        // The waiting layout, and whether the back icon is disabled, depend on the theme;
        // waiting_text is looked up in either layout and may be missing.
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

        // The task starts on every view creation, and its result arrives in eidStatusReceived on
        // this callback.
        final String eidToken = PreferenceData.getAppToken(context);
        GetEidStatusTask task = new GetEidStatusTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, qrCodeData, eidToken);
        task.execute();

        return rootView;
    }


    /**
     * Async result of get eid status request
     */
    @Override
    public void eidStatusReceived(EidStatusResponse eidStatusResponse)
    {
        // A null response is handled before the status is logged, since the log line below
        // dereferences it.
        if (null == eidStatusResponse)
        {
            LOGGER.error("eidStatusReceived eidStatusResponse is null");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);
            return;
        }

        LOGGER.debug("eidStatusReceived with status=" + eidStatusResponse.getStatus().toString());

        // Any status other than OK leads to handleError(ResultCode.GENERAL_ERROR), whatever eidStatus holds.
        if (eidStatusResponse.getStatus() == Status.OK)
        {
            LOGGER.debug("eidStatusReceived " + eidStatusResponse.eidStatus);
            final String pollingId = eidStatusResponse.pollingId;
            final EidStatusData statusData = eidStatusResponse.getStatusData();

            // handel response
            switch (eidStatusResponse.eidStatus)
            {
                // Cases 1 and 2 both go to TAN retrieval with the response's techId; only case 1
                // sets preRegistration, which EIDGetTanTaskFragment passes on to its task.
                case 1:
                    LOGGER.debug("Registration with preregistration -> get TAN");
                    EIDGetTanTaskFragment taskFragmentPre = new EIDGetTanTaskFragment();
                    taskFragmentPre.preRegistration = true;
                    taskFragmentPre.techId = eidStatusResponse.techId;
                    FragmentUtil.replaceFragment(fragmentActivity, taskFragmentPre);
                    break;

                case 2:
                    LOGGER.debug("eEidRegType.Registrierung_mit_EID -> TAN Abfragen");
                    EIDGetTanTaskFragment taskFragment = new EIDGetTanTaskFragment();
                    taskFragment.techId = eidStatusResponse.techId;
                    FragmentUtil.replaceFragment(fragmentActivity, taskFragment);
                    break;

                // Case 3 shows a closing message that ends with OK_CONTINUE_AT_HOME when
                // dismissed.
                case 3:
                    doRegEidStep1(statusData);
                    break;

                case 4:
                    // Bitte Anmeldung im Web beenden
                    EIDMessageFragment.showMessage(fragmentActivity, "eEidRegType.Registrierung_mit_SMS_TAN -> Bitte im Web beenden");
                    break;

                // Case 5 records the completed activation in preferences, clears the EID flag and
                // the registration mode, and refreshes the activation state. It then finishes with
                // OK_UPGRADED_TO_EID for an SL1 activity and with OK otherwise.
                case 5:
                    PreferenceData.setActivated(context, true);
                    PreferenceData.setEidFlag(context, false);
                    fragmentActivity.eidRegMode = false;
                    fragmentActivity.updateActivationState();

                    if (fragmentActivity.isSL1Activity)
                        fragmentActivity.handleError(ResultCode.OK_UPGRADED_TO_EID);
                    else
                        fragmentActivity.handleError(ResultCode.OK);
                    break;

                // Cases 6 and 7 show the same message.
                case 6:
                    EIDMessageFragment.showMessage(fragmentActivity, getString(R.string.eid_reg_post));
                    break;

                case 7:
                    EIDMessageFragment.showMessage(fragmentActivity, getString(R.string.eid_reg_post));
                    break;

                case 8:
                    fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                    break;

                // Case 9 asks for a TAN in activation mode with the EID fingerprint flag set.
                case 9:
                    RequestTanFragment requestTanFragment = new RequestTanFragment();
                    requestTanFragment.eidFingerprint = true;
                    requestTanFragment.activation = true;
                    FragmentUtil.replaceFragment(fragmentActivity, requestTanFragment);
                    break;

                // Case 10 is handed to doVorregNoTan, which shows a message or the no-TAN
                // fragment.
                case 10:
                    doVorregNoTan(fragmentActivity, statusData);
                    break;

                // Case 11 passes the polling id from the response to FinishActivationFragment.
                case 11:
                    FinishActivationFragment finishActivationFragment = new FinishActivationFragment();
                    finishActivationFragment.PollingId = eidStatusResponse.pollingId;
                    FragmentUtil.replaceFragment(fragmentActivity, finishActivationFragment);
                    break;

                // Case 14 needs status data for the contract screen and ends with GENERAL_ERROR
                // without it; values not listed, such as 12 or 13, also end with GENERAL_ERROR
                // through default.
                case 14:
                    EidStatusData eidStatusData = eidStatusResponse.getStatusData();
                    if (null != eidStatusData)
                    {
                        EIDContractFragment contractFragment = new EIDContractFragment();
                        contractFragment.eidStatusData = eidStatusData;
                        FragmentUtil.replaceFragment(fragmentActivity, contractFragment);
                    }
                    else
                    {
                        LOGGER.error("handleEidStatus CONTRACT_REQUIRED but no statusdata, return GENERAL_ERROR");
                        fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                    }
                    break;

                default:
                    LOGGER.error("handleEidStatus received undefined status, return GENERAL_ERROR");
                    fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
                    break;
            }
        }
        else
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
    }


    /**
     * Builds the closing message for case 3. With a validity date, the themed body text gets the
     * date, formatted as dot-separated day, month and four-digit year, inserted through
     * String.format; without one, a no-date text is used. The title and button text follow the
     * theme as well.
     */
    private void doRegEidStep1(EidStatusData statusData)
    {
        String displayText;
        if ((null != statusData) && statusData.hasValidUntil())
        {
            if (ThemeUtil.isOegv(context))
                displayText = getString(R.string.oegv_prozess_finished_body);
            else
                displayText = getString(R.string.lanrotia_prozess_finished_body);

            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            displayText = String.format(displayText, formatter.format(statusData.getValidUntil()));
        }
        else
        {
            if (ThemeUtil.isOegv(context))
                displayText = getString(R.string.oegv_prozess_finished_body_nodate);
            else
                displayText = getString(R.string.lanrotia_prozess_finished_body_nodate);
        }

        String title;
        String buttonText;
        if (ThemeUtil.isOegv(context))
        {
            title = getString(R.string.oegv_prozess_finished);
            buttonText = getString(R.string.oegv_button_close);
        }
        else
        {
            title = getString(R.string.lanrotia_prozess_finished);
            buttonText = getString(R.string.lanrotia_button_close);
        }

        EIDMessageFragment.showMessage(fragmentActivity, ResultCode.OK_CONTINUE_AT_HOME, title, displayText, null, buttonText);
    }


    /**
     * Shows msg in case no tan required
     */
    public static
    void doVorregNoTan(BaseAppCompatActivity parent, EidStatusData statusData)
    {
        // Being static, this method works from the parent activity alone, which is how
        // EIDGetTanTaskFragment calls it, and all strings come from parent. Outside the isOegv
        // theme it shows a message ending with OK; inside it, helpTextId 1 gives a message ending
        // with OK_CONTINUE_AT_AUTHORITY, and other values give EIDRegNoTanFragment.
        if (!ThemeUtil.isOegv(parent.getApplicationContext()))
        {
            String displayText;
            // A null statusData, as passed from EIDGetTanTaskFragment, always selects the no-date
            // text.
            if ((null != statusData) && statusData.hasValidUntil())
            {
                displayText = parent.getString(R.string.lanrotia_eid_vorreg_finished_body);
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                displayText = String.format(displayText, formatter.format(statusData.getValidUntil()));
            }
            else
                displayText = parent.getString(R.string.lanrotia_eid_vorreg_finished_body_nodate);

            EIDMessageFragment.showMessage(parent, ResultCode.OK, parent.getString(R.string.lanrotia_eid_vorreg_finished), displayText, null,
                    parent.getString(R.string.lanrotia_eid_contine_at_authority));
        }
        else
        {
            if (1 == parent.helpTextId)
            {
                String displayText;
                if ((null != statusData) && statusData.hasValidUntil())
                {
                    displayText = parent.getString(R.string.oegv_eid_vorreg_finished_body);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                    displayText = String.format(displayText, formatter.format(statusData.getValidUntil()));
                }
                else
                    displayText = parent.getString(R.string.oegv_eid_vorreg_finished_body_nodate);

                EIDMessageFragment.showMessage(parent, ResultCode.OK_CONTINUE_AT_AUTHORITY, parent.getString(R.string.oegv_eid_vorreg_finished), displayText, null,
                        parent.getString(R.string.oegv_button_close));
            }
            else
            {
                // For other helpTextId values under the isOegv theme no message is shown; the
                // no-TAN fragment replaces the current one with nextGetEidStatus set.
                EIDRegNoTanFragment tanFragment = new EIDRegNoTanFragment();
                tanFragment.nextGetEidStatus = true;
                FragmentUtil.replaceFragment(parent, tanFragment);
            }
        }
    }
}
