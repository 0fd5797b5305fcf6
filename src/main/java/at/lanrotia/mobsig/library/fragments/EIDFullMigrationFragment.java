/*
 * Runs the first step of the full migration: the user confirms agreements before
 * EIDFullMigrationFragmentStep2 takes over. The terms-of-use URLs are parsed from the command XML
 * given to setCommand, and the body text and visible rows depend on the activity's helpTextId and
 * tagX. Each link row opens ViewData with a URL and a title. okButtonPressed checks the checkboxes
 * and forwards SessionId and the raw command to step 2. setCommand therefore has to be called
 * before the view is created.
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
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDFullMigrationFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDFullMigrationFragment.class);
    /**
     * Set by the caller and passed unchanged to step 2.
     */
    public String SessionId = null;
    /**
     * Raw XML given through setCommand; it is parsed in onCreateView and also forwarded to step 2.
     */
    private String command = null;

    private CheckBox c1 = null;
    private CheckBox c2 = null;

    /**
     * These stay null when no command was set, and the AGB row then passes a null URL to
     * showContract.
     */
    private String TermsOfUse = null;
    private String TermsOfUseEn = null;

    private Button buttonNext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.eid_full_migration_dialog_title);

        View rootView = inflater.inflate(R.layout.fragment_oegv_eid_full_migration, container, false);
        fragmentActivity.disableBackIcon();

        //we parse the terms of use from the xml
        if( this.command != null ){
            TermsOfUse =  XMLUtil.parseValue(this.command, "TermsOfUse", 0);
            TermsOfUseEn =  XMLUtil.parseValue(this.command, "TermsOfUseEn", 1);
        }

        c1 = rootView.findViewById(R.id.upgrade_question1);
        c2 = rootView.findViewById(R.id.upgrade_question2);

        //button
        buttonNext = rootView.findViewById(R.id.upgrade_ok);
        if( buttonNext != null )
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okButtonPressed();
                }
            });


        //Style pilot
        TextView tv = rootView.findViewById(R.id.textViewWhatIsPilot);
        if( tv != null ){
            // Wrapping the label in u tags makes Html.fromHtml render it underlined, styled like a
            // link.
            tv.setText( Html.fromHtml( "<u>" + getString(R.string.oegv_upgrade_WhatIsPilot) + "</u>" ));
        }

        tv = rootView.findViewById(R.id.textViewPilotLink);
        if( tv != null ){
            tv.setText( Html.fromHtml( "<u>" + getString(R.string.oegv_upgrade_Pilot_Link) + "</u>" ));
        }

        tv = rootView.findViewById(R.id.textViewAgbLink);
        if( tv != null ){
            tv.setText( Html.fromHtml( "<u>" + getString(R.string.oegv_upgrade_AGB_Link) + "</u>" ));
        }

        //some special texts for help text id 5
        if( 5 == fragmentActivity.helpTextId) {
            tv = rootView.findViewById(R.id.upgrade_text);
            if (tv != null) {
                tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_htid5)));
            }

            Button btn = rootView.findViewById(R.id.upgrade_later);
            if (btn != null) {
                btn.setText(R.string.button_cancel);
            }
        }

        //some text for tag x
        tv = rootView.findViewById(R.id.upgrade_text);
        if( tv != null && 5 != fragmentActivity.helpTextId){
            if(fragmentActivity.tagX){
                tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text_tagX)));
            }
            else{
                tv.setText(Html.fromHtml(getString(R.string.oegv_full_migration_text)));
            }
        }


        //Datenverarbeitung
        tv = rootView.findViewById(R.id.textDatenverarbeitung);
        if( tv != null ){
            tv.setText( Html.fromHtml( "<u>" + getString(R.string.informationen_zur_datenverarbeitung) + "</u>" ));
        }

        //link2pilot
        LinearLayout ll = rootView.findViewById(R.id.llShowPilot);
        if( ll != null){
            // Bundled asset pages open without the external button and keep links inside the
            // viewer.
            ll.setOnClickListener(view -> { showContract("file:///android_asset/Pilotteilnahme.html", getString(R.string.oegv_upgrade_Pilot_Link), false, false);
            });
        }

        //link2agb
        ll = rootView.findViewById(R.id.llShowAgb);
        if( ll != null){
            // TermsOfUse is read when the row is tapped, so it holds whatever onCreateView parsed.
            ll.setOnClickListener(view -> { showContract(TermsOfUse, getString(R.string.oegv_upgrade_AGB_Link), true, false); });
        }

        //what is pilot link
        ll = rootView.findViewById(R.id.llShowWhatIsPilot);
        if( ll != null){
            ll.setOnClickListener(view -> { showContract("https://oe.gv.at/u/id-austria", getString(R.string.oegv_upgrade_WhatIsPilot),  true, true); });
        }

        //link2Data
        ll = rootView.findViewById(R.id.llDatenverarbeitung);
        if( ll != null){
            ll.setOnClickListener(view -> { showContract("file:///android_asset/Datenverarbeitung.html", getString(R.string.informationen_zur_datenverarbeitung), false, false); });
        }

        //hide pilot for tag X
        if( fragmentActivity.tagX ){
            View v = rootView.findViewById(R.id.ll_pilot);
            if( v != null )
                v.setVisibility(View.GONE);

            v = rootView.findViewById(R.id.llShowPilot);
            if( v != null)
                v.setVisibility(View.GONE);
        }
        else{
            View v = rootView.findViewById(R.id.llDatenverarbeitung);
            if( v != null)
                v.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Opens a document in ViewData; extern sets whether the external button is shown and
     * openLinksExtern whether links open outside the viewer.
     */
    public void showContract(String url, String docTitle, boolean extern, boolean openLinksExtern) {
        LOGGER.debug("showContract " + url);
        Intent myIntent = new Intent(fragmentActivity, ViewData.class);

        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.putExtra("WebDataUrl", url);
        myIntent.putExtra("ShowPreviewText", false);
        myIntent.putExtra("ShowExternButton", extern);
        myIntent.putExtra("OpenLinksExternal", openLinksExtern);
        if( ThemeUtil.isOegv(context) )
            myIntent.putExtra("EidContractDesign", true);
        myIntent.putExtra("title", docTitle);
        startActivity(myIntent);
    }



    /**
     * Call this before the fragment's view is created, so that onCreateView can parse the
     * terms-of-use URLs.
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Disables the button first and enables it again after each failed check; on success it stays
     * disabled while the fragment is replaced. For example, with tagX true, c1 unticked and c2
     * ticked, the user goes on to step 2.
     */
    public void okButtonPressed()  {
        ViewUtils.disable(buttonNext);

        if( !fragmentActivity.tagX && ! c1.isChecked()  ){
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            builder.setMessage(getString(R.string.oegv_upgrade_err_2));
            builder.setPositiveButton(R.string.button_ok,null);
            try {
                builder.show();
            }catch(Exception ignored){}
            ViewUtils.enable(buttonNext);
            return;
        }


        if( ! c2.isChecked()  ){
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
            builder.setMessage(getString(R.string.oegv_upgrade_err_1));
            builder.setPositiveButton(R.string.button_ok,null);
            try {
                builder.show();
            }catch(Exception ignored){}
            ViewUtils.enable(buttonNext);
            return;
        }

        // Step 2 gets the same session id and the unparsed command, so it can read its own values
        // from the XML.
        EIDFullMigrationFragmentStep2 f = new EIDFullMigrationFragmentStep2();
        f.SessionId = this.SessionId;
        f.setCommand(this.command);
        FragmentUtil.replaceFragment(this.fragmentActivity, f);
    }

}
