/*
 * Shows the signer's details while no TAN is available and lets the user poll the server again.
 * onResume first makes sure signer data is stored; if it is missing, GetSignerInfoTask fetches it
 * and signerInfoReceived saves it, then starts the TAN refresh. Each refresh runs GetTanTask.
 * receivedTanResponse hands a non-empty TAN list to RequestTanFragment.handleValidTanResponse, and
 * routes activation error codes 101 to 103 away from this screen. Any other answer keeps the user
 * here and flashes an info box that a background Timer hides after two seconds. A one-permit
 * semaphore guards that timer between the UI thread and the timer thread.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseLanroTiaActivity;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.SystemInfo;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignNoTanFragment extends DefaultFragment implements GetTanTaskListener, GetSignerInfoTaskListener
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignNoTanFragment.class);
    private View rootView;
    /**
     * progressBar, buttonRefresh and infobox are assigned only in onCreateView_lanrotia, so they
     * stay null under the Oegv theme and all uses check or pass them as possibly null.
     */
    private ProgressBar progressBar;
    private Button buttonRefresh;
    private View infobox = null;
    /**
     * Timer of the latest showInfobox call; hideInfobox cancels it, and showInfobox replaces it.
     */
    private Timer msgTimer = null;
    /**
     * One permit, so only one of showInfobox or hideInfobox touches msgTimer at a time; the timer
     * thread reaches hideInfobox only through runOnUiThread.
     */
    private Semaphore mutex = new Semaphore(1);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        LOGGER.info("onCreateView");
        rootView = null;

        if (ThemeUtil.isOegv(context))
            onCreateView_oegv(inflater, container);
        else
            {
            onCreateView_lanrotia(inflater, container);
            fragmentActivity.disableBackIcon();
            }

        return rootView;
        }


    /**
     * In this layout refresh does not poll in place; it swaps to RequestTanFragment. Back reports
     * CANCELED to the activity.
     */
    private void onCreateView_oegv(LayoutInflater inflater, ViewGroup container)
        {
        title = getActivity().getString(R.string.sign_no_tan_oegv_title);
        rootView = inflater.inflate(R.layout.fragment_oegv_sign_no_tan, container, false);

        Button refreshButton = rootView.findViewById(R.id.buttonRefresh);

        if(refreshButton != null)
            {
            refreshButton.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                    }
                });
            }

        Button backButton = rootView.findViewById(R.id.buttonBack);

        if(backButton != null)
            {
            backButton.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    LOGGER.debug("cancel pressed");
                    fragmentActivity.handleError(ResultCode.CANCELED);
                    }
                });
            }
        }


    @Override
    public void onResume()
        {
        LOGGER.debug("onResume");

        // When signer data is missing, checkSignerData starts a fetch and returns false. The TAN
        // refresh then starts from signerInfoReceived.
        if(this.checkSignerData())
            {
            // Runs on every resume with signer data present, so each return to this screen starts
            // a new TAN poll.
            refresh();
            }

        super.onResume();
        }

    @Override
    public void onPause()
        {
        LOGGER.debug("onPause");
        super.onPause();
        }

    /**
     * When a PIN is required it reports PIN_REQUIRED and returns before any view lookup, leaving
     * the optional views null and the buttons without listeners. The cast expects the host
     * activity to be a BaseLanroTiaActivity.
     */
    private void onCreateView_lanrotia(LayoutInflater inflater, ViewGroup container)
        {
        title = getActivity().getString(R.string.title_pending_signatures);
        rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_no_tan, container, false);

        if(SystemInfo.isPinRequired(getContext()))
            {
            BaseLanroTiaActivity p = (BaseLanroTiaActivity)fragmentActivity;

            if(p != null && p.pinRequired() == true)
                {
                LOGGER.warn("in SignNoTanFragment and pin required !!!");
                fragmentActivity.handleError(Status.PIN_REQUIRED);
                return;
                }
            }

        progressBar = rootView.findViewById(R.id.no_tan_progress);
        buttonRefresh = rootView.findViewById(R.id.button_refresh);
        infobox = rootView.findViewById(R.id.infobox);

        if (progressBar != null)
            {
            // The spinner has no progress value and stays hidden until disableView shows it during
            // a server call.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
            }

        // Signer details are drawn now only if a CIN is stored; otherwise setSignerInfo runs later
        // from signerInfoReceived.
        if(SignerData.getCin(getContext()) != null && !SignerData.getCin(getContext()).isEmpty())
            {
            setSignerInfo();
            }

        if (buttonRefresh != null)
            {
            buttonRefresh.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    refresh();
                    }
                });
            }

        if (infobox != null)
            {
            infobox.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    hideInfobox();
                    }
                });

            // The box starts hidden, and a tap on it hides it before its timer fires.
            hideInfobox();
            }
        }

    /**
     * Hides the box and cancels any scheduled auto-hide. A Timer that was already cancelled
     * ignores a second cancel, so calling this repeatedly, or from the timer's own task, is
     * harmless.
     */
    private void hideInfobox()
        {
        if (infobox != null)
            {
            infobox.setVisibility(View.GONE);
            }

        try
            {
            mutex.acquire();

            if (msgTimer != null)
                {
                msgTimer.cancel();
                }
            }
        catch (InterruptedException e)
            {
            }
        finally
            {
            mutex.release();
            }
        }

    /**
     * Each call creates a fresh Timer. The earlier one is not cancelled here, but refresh() calls
     * hideInfobox first, which cancels it.
     */
    private void showInfobox()
        {
        if (infobox != null)
            {
            infobox.setVisibility(View.VISIBLE);
            }

        try
            {
            mutex.acquire();

            // hide the infobox again after two seconds
            msgTimer = new Timer();
            msgTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask.run executes on the Timer's own thread, so the view change is
                        // posted to the UI thread.
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideInfobox();
                            }
                        });
                    }
                },
                2000
                );
            }
        catch (InterruptedException e)
            {
            }
        finally
            {
            mutex.release();
            }
        }

    /**
     * Signer data counts as present if the given name is non-empty or a contract type is stored.
     * Otherwise the view is disabled until signerInfoReceived, which then loads the TANs.
     */
    private boolean checkSignerData()
        {
        String t = SignerData.getGivenname(context);

        if(t != null && !t.isEmpty())
            {
            return true;
            }

        if(SignerData.hasContractType(context))
            {
            return true;
            }

        LOGGER.info("reload signer data");
        disableView();

        // Server and API key come from the stored preferences here, whereas refresh() takes them
        // from the activity.
        String server = PreferenceData.getServer(context);
        String apiKey = PreferenceData.getApiKey(context);
        GetSignerInfoTask task = new GetSignerInfoTask(server, apiKey, context, this);
        task.execute();

        return false;
        }

    /**
     * Shows the spinner and disables refresh while a server task is running, so the user cannot
     * start a second one; enableView reverses both.
     */
    private void disableView()
        {
        if (progressBar != null)
            {
            progressBar.setVisibility(View.VISIBLE);
            }

        ViewUtils.disable(buttonRefresh);
        }

    private void enableView()
        {
        if (progressBar != null)
            {
            progressBar.setVisibility(View.GONE);
            }

        ViewUtils.enable(buttonRefresh);
        }

    /**
     * The answer arrives in receivedTanResponse, which either leaves this fragment or calls
     * enableView.
     */
    private void refresh()
        {
        disableView();
        hideInfobox();

        GetTanTask task = new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this);
        task.execute();
        }

    /**
     * Does nothing before the view exists, which can happen when signer info arrives first. Each
     * of the five fields is shown as a bold label followed by its stored value.
     */
    private void setSignerInfo()
        {
        if(rootView == null)
            {
            return;
            }

        TextView tvTxt;
        String txt;

        tvTxt = rootView.findViewById(R.id.no_tan_data1);
        if(tvTxt != null)
            {
            txt = "<b>" + getString(R.string.signer_info_user) + ":</b> " + SignerData.getFirstFactorId(getContext());
            tvTxt.setText(Html.fromHtml(txt));
            }

        tvTxt = rootView.findViewById(R.id.no_tan_data2);
        if(tvTxt != null)
            {
            txt = "<b>" + getString(R.string.signer_info_validity) + ":</b> " + SignerData.getValidity(getContext());
            tvTxt.setText(Html.fromHtml(txt));
            }

        tvTxt = rootView.findViewById(R.id.no_tan_data3);
        if(tvTxt != null)
            {
            txt = "<b>" + getString(R.string.signer_info_cert_serial) + ":</b> " + SignerData.getCertSerial(getContext());
            tvTxt.setText(Html.fromHtml(txt));
            }

        tvTxt = rootView.findViewById(R.id.no_tan_data4);
        if(tvTxt != null)
            {
            txt = "<b>" + getString(R.string.signer_info_cin) + ":</b> " + SignerData.getCin(getContext());
            tvTxt.setText(Html.fromHtml(txt));
            }

        tvTxt = rootView.findViewById(R.id.no_tan_data5);
        if(tvTxt != null)
            {
            txt = "<b>" + getString(R.string.signer_info_product) + ":</b> " + SignerData.getContractTypeString(getContext());
            tvTxt.setText(Html.fromHtml(txt));
            }


        String gn = SignerData.getGivenname(getContext());
        String sn = SignerData.getSurname(getContext());

        // If both name parts are empty, the full name is placed in the surname view and the
        // given-name view is hidden. Example: given "", surname "", name "A B" shows "A B" as the
        // surname.
        if(sn.isEmpty() && gn.isEmpty())
            {
            gn = "";
            sn = SignerData.getName(getContext());
            }

        tvTxt = rootView.findViewById(R.id.givenname);
        if(tvTxt != null)
            {
            if(gn.isEmpty())
                {
                tvTxt.setVisibility(View.GONE);
                }
            else
                {
                tvTxt.setText(gn);
                }
            }

        tvTxt = rootView.findViewById(R.id.surname);
        if(tvTxt != null)
            {
            tvTxt.setText(sn);
            }
        }


    @Override
    public void receivedTanResponse(TANResponse tResponse)
        {
        TANResponseStatus status = tResponse.getStatus();
        Integer serverResponseCode = tResponse.getServerResponseCode();

        // An OK response with a non-empty TAN list leaves this screen. An OK response with a null
        // or empty list falls through to the code checks below.
        if (tResponse.isStatusOk())
            {
            List<TANData> tanData = tResponse.getTanData();

            if (tanData != null && tanData.size() > 0)
                {// handle valid response
                RequestTanFragment.handleValidTanResponse(fragmentActivity, tResponse.sessionId, tanData);
                enableView();
                return;
                }
            }
        else
            {
            // Outside OK, KEY_DELETED is the only status handled before the activation codes.
            if (TANResponseStatus.KEY_DELETED == status)
                {
                fragmentActivity.handleError(ResultCode.KEY_DELETED);
                return;
                }
            }

        // The Oegv theme sends all three activation codes to the same handleError(ResultCode.NOT_REGISTERED).
        if (ThemeUtil.isOegv(context))
            {
            if (TANResponseStatus.OTHER == status && 101 == serverResponseCode)
                { // account not activated
                LOGGER.error("BKU_ERROR_NOT_ACTIVATED");

                fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                return;
                }
            else if (TANResponseStatus.OTHER == status && 102 == serverResponseCode)
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");

                fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                return;
                }
            else if (TANResponseStatus.OTHER == status && 103 == serverResponseCode)
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");

                fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                return;
                }
            }
        else
            {
            // Here code 101 opens NotActivatedFragment with errorInActivation false; 102 and 103
            // set it to true. Example: status OTHER with code 103 opens it with true.
            if (TANResponseStatus.OTHER == status && 101 == serverResponseCode)
                { // account not activated
                LOGGER.error("BKU_ERROR_NOT_ACTIVATED");

                NotActivatedFragment f = new NotActivatedFragment();
                f.errorInActivation = false;
                FragmentUtil.replaceFragment(fragmentActivity, f);
                return;
                }
            else if (TANResponseStatus.OTHER == status && 102 == serverResponseCode)
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");

                NotActivatedFragment f = new NotActivatedFragment();
                f.errorInActivation = true;
                FragmentUtil.replaceFragment(fragmentActivity, f);
                return;
                }
            else if (TANResponseStatus.OTHER == status && 103 == serverResponseCode)
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");

                NotActivatedFragment f = new NotActivatedFragment();
                f.errorInActivation = true;
                FragmentUtil.replaceFragment(fragmentActivity, f);
                return;
                }
            }

        // stay in the SignNoTanFragment
        showInfobox();
        // Reached for an OK response without TANs and for every status or code not matched above;
        // the info box shown just before hides itself after two seconds.
        enableView();
        }




    /**
     * Signer data is saved and redrawn only for an OK status, but the activation codes are checked
     * either way and mirror receivedTanResponse for each theme. A non-OK answer with any other
     * code still ends in refresh().
     */
    @Override
    public void signerInfoReceived(SL2SignerInfoResponse signerInfo)
        {
        LOGGER.debug("Received signer info with status " + signerInfo.getStatus() + " and errorCode=" + signerInfo.getErrorCode());

        if (signerInfo.getStatus() == Status.OK)
            {
            SignerData.saveSignatorData(context, signerInfo.getSignatorData());
            setSignerInfo();
            }

        if (ThemeUtil.isOegv(context))
            {
            if (101 == signerInfo.getErrorCode())
                { // account not activated
                LOGGER.error("BKU_ERROR_NOT_ACTIVATED");

                fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                return;
                }
            else if (102 == signerInfo.getErrorCode())
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");

                fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                return;
                }
            else if (103 == signerInfo.getErrorCode())
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");

                fragmentActivity.handleError(ResultCode.NOT_REGISTERED);
                return;
                }
            }
        else
            {
            if (101 == signerInfo.getErrorCode())
                { // account not activated
                LOGGER.error("BKU_ERROR_NOT_ACTIVATED");

                NotActivatedFragment f = new NotActivatedFragment();
                f.errorInActivation = false;
                FragmentUtil.replaceFragment(fragmentActivity, f);
                return;
                }
            else if (102 == signerInfo.getErrorCode())
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_BEFORE_CODE");

                NotActivatedFragment f = new NotActivatedFragment();
                f.errorInActivation = true;
                FragmentUtil.replaceFragment(fragmentActivity, f);
                return;
                }
            else if (103 == signerInfo.getErrorCode())
                { // account not activated
                LOGGER.error("BKU_ERROR_ACTIVATION_IN_PROGRESS_CODE_ENTERED");

                NotActivatedFragment f = new NotActivatedFragment();
                f.errorInActivation = true;
                FragmentUtil.replaceFragment(fragmentActivity, f);
                return;
                }
            }

        // stay in the SignNoTanFragment
        enableView();
        // refresh() disables the view again right after enableView and starts the TAN poll that
        // onResume skipped.
        refresh();
        }


    /**
     * Returns true in every case.
     */
    @Override
    public boolean canChangeOnPushReceived()
        {
        return true;
        }
    }
