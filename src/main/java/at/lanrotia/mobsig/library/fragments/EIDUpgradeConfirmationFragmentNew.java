/*
 * Shows a confirmation screen where the user must tick check boxes before an upgrade request is
 * submitted, and then hands over to a polling screen. setCommand and the public SessionId field
 * must be set before the view is built, because onCreateView reads the terms-of-use address from
 * the command once. onCreateView picks the texts from helpTextId and tagX and links each document
 * row to showContract, which opens ViewData with flags set per document. okButtonPressed checks
 * the boxes and starts SubmitEidUpgradeConfirmationNewTask, passing this fragment as the listener.
 * pollingIdReceived takes the response and either replaces this fragment with SL2PollingFragment
 * or routes the failure to the activity or the user.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SubmitEidUpgradeConfirmationNewTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDUpgradeConfirmationFragmentNew
        extends DefaultFragment
        implements SL2PollingIdListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDUpgradeConfirmationFragmentNew.class);
    /**
     * Set by the caller before the user presses OK; it is passed to the submit task and copied
     * into the polling fragment on success.
     */
    public String SessionId = null;
    /**
     * XML text from setCommand, read only in onCreateView; if it is still null there, TermsOfUse
     * stays null.
     */
    private String command = null;
    private CheckBox c1 = null;
    private CheckBox c2 = null;
    /**
     * Result of XMLUtil.parseValue for the TermsOfUse element of command; it is used as the
     * address of the terms document when its row is tapped.
     */
    private String TermsOfUse = null;
    private Button buttonNext = null;
    private ProgressBar progressBar = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.eid_ugpgrade_dialog_title);

        //! Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_oegv_eid_upgrade_confirmation_new, container, false);
        fragmentActivity.disableBackIcon();
        if (command != null) {
            TermsOfUse = XMLUtil.parseValue(command, "TermsOfUse", 0);
        }

        // The progress bar starts hidden and becomes visible only when okButtonPressed starts a
        // submit.
        progressBar = rootView.findViewById(R.id.progressBar5);
        c1 = rootView.findViewById(R.id.upgrade_question1);
        c2 = rootView.findViewById(R.id.upgrade_question2);
        buttonNext = rootView.findViewById(R.id.upgrade_ok);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButtonPressed();
                }
            });
        }
        // Link labels are wrapped in u tags so that Html.fromHtml renders them underlined.
        TextView tv = rootView.findViewById(R.id.textViewWhatIsPilot);
        if (tv != null) {
            tv.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_WhatIsPilot) + "</u>"));
        }
        tv = rootView.findViewById(R.id.textViewPilotLink);
        if (tv != null) {
            tv.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_Pilot_Link) + "</u>"));
        }
        tv = rootView.findViewById(R.id.textViewAgbLink);
        if (tv != null) {
            tv.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_AGB_Link) + "</u>"));
        }

        // When helpTextId is 5, the main text and the first link label switch to their htid5
        // variants; the upgrade_text block further down skips this case so it does not overwrite
        // them.
        if (5 == fragmentActivity.helpTextId) {
            tv = rootView.findViewById(R.id.upgrade_text);
            if (tv != null) {
                tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_htid5)));
            }
            tv = rootView.findViewById(R.id.textViewWhatIsPilot);
            if (tv != null) {
                tv.setText(Html.fromHtml("<u>" + getString(R.string.oegv_upgrade_WhatIsPilot_htid5_nb) + "</u>"));
            }
        }

        tv = rootView.findViewById(R.id.textDatenverarbeitung);
        if (tv != null) {
            tv.setText(Html.fromHtml("<u>" + getString(R.string.informationen_zur_datenverarbeitung) + "</u>"));
        }

        tv = rootView.findViewById(R.id.upgrade_text);
        // For any other helpTextId, tagX chooses between the two standard upgrade texts.
        if (tv != null && 5 != fragmentActivity.helpTextId) {
            if (fragmentActivity.tagX) {
                tv.setText(Html.fromHtml(getString(R.string.oegv_upgrade_text_tagX)));
            } else {
                tv.setText(Html.fromHtml(getString(R.string.oegv_upgrade_text)));
            }
        }
        LinearLayout ll = rootView.findViewById(R.id.llShowPilot);
        if (ll != null) {
            // Local asset pages are opened with extern false; the terms row and the info row below
            // pass extern true instead.
            ll.setOnClickListener(v -> {
                showContract("file:///android_asset/Pilotteilnahme.html", getString(R.string.oegv_upgrade_Pilot_Link), false, false);
            });
        }
        ll = rootView.findViewById(R.id.llShowAgb);
        if (ll != null) {
            ll.setOnClickListener(v -> {
                // TermsOfUse is read when the row is tapped, so it reflects whatever onCreateView
                // parsed, or null if no command was set.
                showContract(TermsOfUse, getString(R.string.oegv_upgrade_AGB_Link), true, false);
            });
        }
        ll = rootView.findViewById(R.id.llShowWhatIsPilot);
        if (ll != null) {
            ll.setOnClickListener(v -> {
                // The target follows the same helpTextId 5 rule as the labels, and this is the
                // only row that also asks for links to open externally.
                String link = "https://oe.gv.at/u/id-austria";
                if (5 == fragmentActivity.helpTextId) {
                    link = "https://oe.gv.at/u/id-austria-basis";
                }
                showContract(link, getString(R.string.oegv_upgrade_WhatIsPilot), true, true);
            });
        }
        ll = rootView.findViewById(R.id.llDatenverarbeitung);
        if (ll != null) {
            ll.setOnClickListener(v -> {
                showContract("file:///android_asset/Datenverarbeitung.html", getString(R.string.informationen_zur_datenverarbeitung), false, false);
            });
        }
        // Exactly one group is hidden: tagX removes both pilot rows, and otherwise the
        // data-processing row is removed.
        if (fragmentActivity.tagX) {
            View v = rootView.findViewById(R.id.ll_pilot);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            v = rootView.findViewById(R.id.llShowPilot);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        } else {
            View v = rootView.findViewById(R.id.llDatenverarbeitung);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /**
     * Builds an explicit intent for ViewData with the document address, title and two display
     * flags; setFlags replaces any earlier flags with no-animation only, and EidContractDesign is
     * added only under the Oegv theme.
     */
    public void showContract(String url, String docTitle, boolean extern, boolean openLinksExtern) {
        LOGGER.debug("showContract " + url);
        Intent myIntent = new Intent(fragmentActivity, ViewData.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.putExtra("WebDataUrl", url);
        myIntent.putExtra("ShowPreviewText", false);
        myIntent.putExtra("ShowExternButton", extern);
        myIntent.putExtra("OpenLinksExternal", openLinksExtern);
        if (ThemeUtil.isOegv(this.context)) {
            myIntent.putExtra("EidContractDesign", true);
        }
        myIntent.putExtra("title", docTitle);
        startActivity(myIntent);
    }

    /**
     * Must be called before onCreateView, since TermsOfUse is parsed from it only there.
     */
    public void setCommand(String c) {
        this.command = c;
    }

    /**
     * The button is disabled first so that a second tap cannot start another submit; every early
     * return re-enables it. c1 is required only when tagX is false, while c2 is always required.
     * For example, with tagX true and c2 unticked, the err_1 dialog is shown and no task starts.
     */
    public void okButtonPressed() {
        ViewUtils.disable(buttonNext);
        if (!fragmentActivity.tagX && !c1.isChecked()) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            builder.setMessage(getString(R.string.oegv_upgrade_err_2));
            builder.setPositiveButton(R.string.button_ok, null);
            // Exceptions from show are swallowed so that the button is still re-enabled
            // afterwards.
            try {
                builder.show();
            } catch (Exception e) {
            }
            ViewUtils.enable(buttonNext);
            return;
        }
        if (!c2.isChecked()) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            builder.setMessage(getString(R.string.oegv_upgrade_err_1));
            builder.setPositiveButton(R.string.button_ok, null);
            try {
                builder.show();
            } catch (Exception e) {
            }
            ViewUtils.enable(buttonNext);
            return;
        }
        // The button stays disabled while the task runs and is re-enabled in pollingIdReceived.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Server, API key and tagX come from the activity; this fragment is passed as the listener
        // that receives the response.
        SubmitEidUpgradeConfirmationNewTask task =
                new SubmitEidUpgradeConfirmationNewTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, SessionId,
                        fragmentActivity.tagX);
        task.execute();
    }

    /**
     * Callback from the submit task. The button is re-enabled for every outcome. On success the
     * polling fragment takes over with the returned polling id and the same SessionId. A network
     * error goes to handleError(ResultCode.NO_NETWORK, true). A non-empty server message is shown to the user. Any
     * other failure goes to handleError with the response status.
     */
    @Override
    public void pollingIdReceived(SL2IdResponse response) {
        LOGGER.debug("pollingIdReceived");
        ViewUtils.enable(buttonNext);
        if (response.wasSuccessful()) {
            SL2PollingFragment f = new SL2PollingFragment();
            // Both ids are set before the replace, so they are already in place when the polling
            // fragment builds its view.
            f.PollingId = response.getPollingId();
            f.SessionId = SessionId;
            FragmentUtil.replaceFragment(fragmentActivity, f);
        } else {
            if (response.getStatus() == Status.NETWORK_ERROR) {
                fragmentActivity.handleError(ResultCode.NO_NETWORK, true);
            } else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
                NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
                // Only this branch hides the progress bar again. runOnUiThread runs the action at
                // once when called on the UI thread and queues it otherwise.
                fragmentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                LOGGER.error("pollingIdReceived erroneous");
                fragmentActivity.handleError(response.getStatus(), true);
            }
        }
    }
}
