/*
 * Runs the second step of a full EID migration: the user enters a document number and confirms, or
 * defers. Both paths start a SubmitEidFullMigrationTask that reports back to pollingIdReceived
 * through the SL2PollingIdListener interface. okButtonPressed submits with the flag true and the
 * entered number, while laterButtonPressed submits with false and a null number. A Timer set up in
 * onCreateView calls abortScreen off the UI thread, which takes the deferring path once the
 * session time, less the abort margin, has run out. On success pollingIdReceived hands the polling
 * id and SessionId to SL2PollingFragment, and on errors SetError marks the input and restores the
 * buttons through ReEnableView.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidFullMigrationTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.IdChecks;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDFullMigrationFragmentStep2 extends DefaultFragment implements SL2PollingIdListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDFullMigrationFragmentStep2.class);
    /**
     * Session id passed to every submit task and on to SL2PollingFragment; it is only read in this
     * class, so it must be set before the fragment is shown.
     */
    public String SessionId = null;
    private String command = null;

    private Button buttonNext = null;
    private Button buttonLater = null;
    private ProgressBar progressBar = null;
    private TextView docnumber = null;
    private TextView errormsg = null;
    private TextView idtext = null;
    /**
     * Created only on the full-layout path of onCreateView and cancelled in onDestroyView or on a
     * successful response, so every use is null-checked.
     */
    private Timer abortTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.eid_ugpgrade_dialog_title);
        // When the session timer says the ID page should be skipped, a plain waiting layout is
        // shown and the deferring submit starts at once. The view fields are not looked up on this
        // path and no abort timer is created.
        if (SessionTimer.Instance().shouldSkipIdPage())
        {
            View rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();

            SessionTimer.Instance().setIdScreenSkipped();
            laterButtonPressed();

            return rootView;
        }

        View rootView = inflater.inflate(R.layout.fragment_oegv_eid_full_migration_step2, container, false);
        fragmentActivity.disableBackIcon();

        progressBar = rootView.findViewById(R.id.progressBar5);
        buttonNext = rootView.findViewById(R.id.upgrade_ok);
        buttonLater = rootView.findViewById(R.id.upgrade_later);

        // Document-number input, read by okButtonPressed and again on error 111; SetError colours
        // it and the label in idtext.
        docnumber  = rootView.findViewById(R.id.textView14);
        errormsg = rootView.findViewById(R.id.textViewError);
        idtext = rootView.findViewById(R.id.textView13);

        TextView tv = rootView.findViewById(R.id.upgrade_text);
        if (null != tv)
            tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2)));

        tv = rootView.findViewById(R.id.textView15);
        if (null != tv)
            tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2_t2)));


        tv  = rootView.findViewById(R.id.textView16);
        if (null != tv)
            tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_step2_t3)));

        // A helpTextId of 6 swaps in a different title text; the same value also changes what the
        // later button does below.
        if (6 == fragmentActivity.helpTextId)
        {
            tv = rootView.findViewById(R.id.upgrade_title);
            if (null != tv)
                tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_title_step2_htid6)));
        }

        // The error text and the spinner start hidden; SetError and the two submit methods show
        // them.
        if (null != errormsg)
            errormsg.setVisibility(View.GONE);

        if (null != progressBar)
            progressBar.setVisibility(View.GONE);

        if (null != buttonNext)
        {
            buttonNext.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    okButtonPressed();
                }
            });
        }

        if (null != buttonLater)
        {
            buttonLater.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With helpTextId 6, "later" does not submit anything. It goes to
                    // handleError(ResultCode.CANCELED, true) instead.
                    if (6 ==  fragmentActivity.helpTextId)
                        fragmentActivity.handleError(ResultCode.CANCELED, true);
                    else
                        laterButtonPressed();
                }
            });
        }

        LinearLayout ll = rootView.findViewById(R.id.llInfoNoAustriaId);
        if (null != ll)
        {
            ll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showContract("https://oe.gv.at/u/id-austria-ausland-vda", getString(R.string.oegv_upgrade_WhatIsPilot), true, true);
                }
            });
        }

        ll = rootView.findViewById(R.id.llInfoText15);
        if (null != ll)
        {
            ll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showContract("https://oe.gv.at/u/id-austria-kein-smstan-vda", getString(R.string.oegv_sms_tan), true, true);
                }
            });
        }

        // session läuft aus
        long remainingTime = SessionTimer.Instance().getRemainingTimeInSession();
        // Seconds left before the screen aborts: the session time left minus the abort margin. For
        // example, 300 - 60 = 240, which is scheduled below as 240 * 1000 = 240000 ms.
        remainingTime -= SessionTimer.Instance().getRemainingTimeToAbortIdScreen();

        // The timer runs abortScreen on its own thread. In this class it is cancelled on a
        // successful response in pollingIdReceived and when the view is destroyed.
        abortTimer = new Timer();
        final TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                abortScreen();
            }
        };
        abortTimer.schedule(task, remainingTime * 1000);

        return rootView;
    }


    @Override
    public void onDestroyView()
    {
        // Cancelling here stops abortScreen from firing after the view is gone, and nulling the
        // field makes the null check in pollingIdReceived skip it.
        if (null != abortTimer)
        {
            abortTimer.cancel();
            abortTimer = null;
        }
        super.onDestroyView();
    }


    /**
     * Opens the ViewData activity without animation to show the given web page, passing the URL,
     * the title and the two extern flags as intent extras. The preview text is always turned off,
     * and the contract-design extra is only added when ThemeUtil.isOegv holds.
     */
    public void showContract(final String weburl, final String title, final boolean showExtern, final boolean openLinksExtern)
    {
        LOGGER.debug("showContract " + weburl);

        Intent myIntent = new Intent(fragmentActivity, ViewData.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        myIntent.putExtra("WebDataUrl", weburl);
        myIntent.putExtra("ShowPreviewText", false);
        myIntent.putExtra("ShowExternButton", showExtern);
        myIntent.putExtra("OpenLinksExternal", openLinksExtern);

        if (ThemeUtil.isOegv(context))
            myIntent.putExtra("EidContractDesign", true);

        myIntent.putExtra("title", title);

        startActivity(myIntent);
    }


    public void setCommand(String command)
    {
        this.command = command;
    }


    /**
     * Submits with a document number. The buttons are disabled and the spinner shown before the
     * empty check, so an empty field relies on SetError, through ReEnableView, to restore them.
     */
    public void okButtonPressed()
    {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonLater);
        hideSoftKeyBoard();

        if (null != progressBar)
            progressBar.setVisibility(View.VISIBLE);

        String num = "";
        if (null != docnumber)
            num = docnumber.getText().toString();

        if (null == num || num.isEmpty())
        {
            LOGGER.error("missing document number");
            SetError(getString(R.string.oegv_full_migration_empty_document));
            return;
        }

        // The true flag and the entered number set this submit apart from laterButtonPressed; the
        // task reports to pollingIdReceived on this listener.
        SubmitEidFullMigrationTask task = new SubmitEidFullMigrationTask(
            fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, true, num, fragmentActivity.tagX);
        task.execute();
    }


    /**
     * Runs on the Timer thread, so only the session-timer flag is set here and the view work of
     * laterButtonPressed is posted to the UI thread.
     */
    public void abortScreen()
    {
        SessionTimer.Instance().setIdScreenAborted();

        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                laterButtonPressed();
            }
        });
    }


    /**
     * Deferring path, reached from the later button, from a skipped ID page and from abortScreen.
     * It locks the UI the same way as okButtonPressed, but submits false with a null document
     * number and checks no input.
     */
    public void laterButtonPressed()
    {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonLater);

        hideSoftKeyBoard();
        if (null != progressBar)
            progressBar.setVisibility(View.VISIBLE);

        String num = null;

        SubmitEidFullMigrationTask task = new SubmitEidFullMigrationTask(
                fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId, false, num, fragmentActivity.tagX);
        task.execute();
    }


    /**
     * Handles the result of either submit, checked in this order: null response, success, network
     * error, error code 111, error code 112, a non-empty server message, then any other failure.
     */
    @Override
    public void pollingIdReceived(SL2IdResponse response)
    {
        LOGGER.debug("pollingIdReceived");

        if (null == response)
        {
            LOGGER.error("pollingIdReceived response is null");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR, false);
            return;
        }

        // Only the next button is re-enabled up front. The later button and the spinner come back
        // only through ReEnableView, which the null, success and network branches do not reach.
        ViewUtils.enable(buttonNext);
        if (response.wasSuccessful())
        {
            // Cancelling the abort timer first keeps abortScreen from starting a deferring submit
            // after the flow has moved on to polling.
            if (null != abortTimer)
            {
                try
                {
                    abortTimer.cancel();
                    abortTimer.purge();
                }
                catch (Exception e)
                {
                }
            }

            // The polling fragment gets the polling id from the response and the same SessionId,
            // then replaces this fragment.
            SL2PollingFragment sl2PollingFragment = new SL2PollingFragment();
            sl2PollingFragment.PollingId = response.getPollingId();
            sl2PollingFragment.SessionId = SessionId;
            FragmentUtil.replaceFragment(fragmentActivity,  sl2PollingFragment);
        }
        else if (response.getStatus() == Status.NETWORK_ERROR)
        {
            fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
        }
        else if (response.getErrorCode() == 111)
        {
            // The error text for code 111 is chosen by what IdChecks says about the entered
            // number; a number matching IsReis gets its own text.
            String num = "";
            if (null != docnumber)
                num = docnumber.getText().toString();

            if (IdChecks.IsReis(num))
            {
                SetError(getString(R.string.oegv_full_migration_invalid_document_reis));
            }
            else
            {
                if (IdChecks.IsPers(num))
                    SetError(getString(R.string.oegv_full_migration_invalid_document_pers));
                else
                    SetError(getString(R.string.oegv_full_migration_invalid_document_pers));
            }
        }
        else if (response.getErrorCode() == 112) // wrong document number
        {
            SetError(getString(R.string.oegv_full_migration_invalid_document_local_check));
        }
        else if (null != response.getErrorMessage() && !response.getErrorMessage().isEmpty())
        {
            // A non-empty server message is shown as a notification without marking the input
            // field, and then the buttons are restored.
            NotifyUser.notifyErrorNoTitle(fragmentActivity, response.getErrorMessage());
            ReEnableView();
        }
        else
        {
            LOGGER.error("pollingIdReceived erroneous");
            SetError(getString(R.string.oegv_full_migration_error));

            // After the field is marked, the remaining failures go to the activity's error
            // handling with the response status.
            fragmentActivity.handleError(response.getStatus(), true);
        }
    }


    /**
     * Marks the input as wrong: an error drawable and colour on docnumber, the error colour on
     * idtext, and the message parsed as HTML into errormsg, before the buttons are restored. Each
     * view is null-checked because any of them may be missing.
     */
    private void SetError(String err)
    {
        hideSoftKeyBoard();

        // todo make this a generic fct
        if (null != docnumber)
        {
            docnumber.setBackground(getResources().getDrawable(R.drawable.input_field_shape_oegv_error));
            docnumber.setTextColor(getResources().getColor(R.color.ThemeOegvError));
        }

        if (null != idtext)
            idtext.setTextColor(getResources().getColor(R.color.ThemeOegvError));

        if (null != errormsg)
        {
            errormsg.setVisibility(View.VISIBLE);
            errormsg.setTextColor(getResources().getColor(R.color.ThemeOegvError));
            errormsg.setText(Html.fromHtml(err));
        }

        ReEnableView();
    }


    /**
     * Posted to the UI thread so it works from whichever thread delivers the response; it turns
     * both buttons back on and hides the spinner.
     */
    private void ReEnableView()
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ViewUtils.enable(buttonNext);
                ViewUtils.enable(buttonLater);

                if (null != progressBar)
                    progressBar.setVisibility(View.GONE);
            }
        });
    }
}
