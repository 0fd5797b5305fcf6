/*
 * Shows the eID contract acceptance screen and sends the user's acceptance to the server. Creating
 * the view first stores "not activated" and sets the eID flag in PreferenceData. It then inflates
 * one of two themed layouts and wires each document row to open ViewData with a URL from
 * eidStatusData. The next button runs eidAcceptContract, which requires both checkboxes to be
 * ticked before it starts AcceptContractTask. The task reports back through contractAccepted,
 * which always moves on to EIDGetStatusFragment. The caller must assign eidStatusData before the
 * view is created, or the fragment reports a general error and has no view.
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
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.AcceptContractTask;
import at.lanrotia.mobsig.library.task.AcceptContractTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDContractFragment extends DefaultFragment implements AcceptContractTaskListener {

    /**
     * Assigned by whichever layout helper runs; onCreateView returns it.
     */
    private View rootView;
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDContractFragment.class);
    /**
     * Must be set by the caller before onCreateView; the row click handlers read its URLs when
     * tapped, not when the view is built.
     */
    public EidStatusData eidStatusData = null;

    /**
     * Both checkboxes are looked up in the layout helpers and only read in eidAcceptContract, so
     * that method depends on the view having been created.
     */
    private CheckBox cb1 = null;
    private CheckBox cb2 = null;
    private Button button = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getActivity().getString(R.string.e_id_registrierung);

        // These writes happen before the eidStatusData check, so even the error path leaves the
        // app marked as not activated with the eID flag set; updateActivationState runs after them
        // so the activity sees the new values.
        PreferenceData.setActivated(context, false);
        PreferenceData.setEidFlag(context, true);
        this.fragmentActivity.updateActivationState();

        // Returning null from onCreateView leaves the fragment without UI and hands control to the
        // activity's error handling.
        if( eidStatusData == null ){
            LOGGER.error("showContractView but no eidStatusData");
            this.fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        // Cleared so the value returned below comes only from the helper that runs in this call.
        rootView = null;

        // Both helpers look up the same view ids, so eidAcceptContract and the click handlers work
        // the same for either theme; only the layout and string resources differ.
        if( ThemeUtil.isOegv(context) ){
            onCreateOegv( inflater, container);
        }
        else{
            onCreateLanroTia( inflater, container);
        }

        return rootView;
    }

    /**
     * Inflates the default-theme layout and, for each of the four documents, sets an HTML label
     * and a row that opens the document; every lookup is null-checked, so the layout may leave out
     * any row.
     */
    private void onCreateLanroTia(LayoutInflater inflater, ViewGroup container){
        rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_contract, container, false);

        //show some additional information
        TextView tv = rootView.findViewById(R.id.textViewAgbLink);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.lanrotia_eid_sigcontract)  ));
        }

        LinearLayout ll = rootView.findViewById(R.id.llSignaturvertrag);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second argument becomes the title extra of the ViewData screen.
                    showContract(eidStatusData.getSigContractUrl(), "Signaturvertrag.pdf");
                }
            });
        }

        tv = rootView.findViewById(R.id.tvAGB);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.lanrotia_eid_agb)  ));
        }

        ll = rootView.findViewById(R.id.llAGB);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getAgbUrl(), "AGB.pdf");
                }
            });
        }

        tv = rootView.findViewById(R.id.tvDatenschutzmitteilung);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.lanrotia_eid_privacypolicy)  ));
        }

        ll = rootView.findViewById(R.id.llDatenschutzmitteilung);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getPrivacyPolicyUrl(), "Datenschutzmitteilung.pdf");
                }
            });
        }



        tv = rootView.findViewById(R.id.tvUnterrichtung);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.lanrotia_eid_eidasinfo)  ));
        }

        ll = rootView.findViewById(R.id.llUnterrichtung);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getEIDASInfoUrl(), "Unterrichtung.pdf");
                }
            });
        }


        // The text set here is the first agreement that eidAcceptContract checks.
        cb1 = rootView.findViewById(R.id.checkBox1);
        if( tv != null ){
            cb1.setText( Html.fromHtml( getString(R.string.lanrotia_eid_accept_contract_cb1)  ));
        }

        cb2 = rootView.findViewById(R.id.checkBox2);
        if( tv != null ){
            cb2.setText( Html.fromHtml( getString(R.string.lanrotia_eid_accept_contract_cb2)  ));
        }

        // The only action that leads to the server call; taps go through the checkbox checks in
        // eidAcceptContract.
        button = rootView.findViewById(R.id.buttonNext);
        if( button != null ){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eidAcceptContract();
                }
            });
        }
    }

    /**
     * Same wiring as onCreateLanroTia, but with the oegv layout and the oegv string resources.
     */
    private void onCreateOegv(LayoutInflater inflater, ViewGroup container){
        rootView = inflater.inflate(R.layout.fragment_oegv_eid_contract, container, false);

        //show some additional information
        TextView tv = rootView.findViewById(R.id.textViewAgbLink);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.oegv_eid_sigcontract)  ));
        }

        LinearLayout ll = rootView.findViewById(R.id.llSignaturvertrag);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getSigContractUrl(), "Signaturvertrag.pdf");
                }
            });
        }

        tv = rootView.findViewById(R.id.tvAGB);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.oegv_eid_agb)  ));
        }

        ll = rootView.findViewById(R.id.llAGB);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getAgbUrl(), "AGB.pdf");
                }
            });
        }

        tv = rootView.findViewById(R.id.tvDatenschutzmitteilung);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.oegv_eid_privacypolicy)  ));
        }

        ll = rootView.findViewById(R.id.llDatenschutzmitteilung);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getPrivacyPolicyUrl(), "Datenschutzmitteilung.pdf");
                }
            });
        }



        tv = rootView.findViewById(R.id.tvUnterrichtung);
        if( tv != null ){
            tv.setText( Html.fromHtml( getString(R.string.oegv_eid_eidasinfo)  ));
        }

        ll = rootView.findViewById(R.id.llUnterrichtung);
        if( ll != null ){
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContract(eidStatusData.getEIDASInfoUrl(), "Unterrichtung.pdf");
                }
            });
        }


        cb1 = rootView.findViewById(R.id.checkBox1);
        if( tv != null ){
            cb1.setText( Html.fromHtml( getString(R.string.oegv_eid_accept_contract_cb1)  ));
        }

        cb2 = rootView.findViewById(R.id.checkBox2);
        if( tv != null ){
            cb2.setText( Html.fromHtml( getString(R.string.oegv_eid_accept_contract_cb2)  ));
        }

        button = rootView.findViewById(R.id.buttonNext);
        if( button != null ){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eidAcceptContract();
                }
            });
        }
    }

    /**
     * Disabling the next button before the task starts keeps a further tap from starting a second
     * AcceptContractTask while the first one runs.
     */
    private void disableButtons(){
        ViewUtils.disable(button);
    }


    /**
     * Checks cb1 and then cb2; the first unticked box shows a non-cancelable dialog with the
     * theme's title and its own message and returns without a server call. For example, cb1 ticked
     * and cb2 unticked shows errmsg_2 and starts nothing.
     */
    public void eidAcceptContract(){

        //check AGBs
        if( !cb1.isChecked() ){
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            if( ThemeUtil.isOegv(context) ) {
                builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
                builder.setMessage(getString(R.string.oegv_eid_accept_contract_errmsg_1));
            }
            else{
                builder.setTitle(getString(R.string.lanrotia_eid_accept_contract_title));
                builder.setMessage(getString(R.string.lanrotia_eid_accept_contract_errmsg_1));
            }
            builder.setPositiveButton(R.string.button_ok,null);
            // Any exception from showing the dialog is swallowed; the method still returns, so no
            // task is started either way.
            try {
                builder.show();
            }catch(Exception ignored){}
            return;
        }


        if( !cb2.isChecked() ){
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
            builder.setCancelable(false);
            if( ThemeUtil.isOegv(context) ) {
                builder.setTitle(getString(R.string.oegv_eid_accept_contract_title));
                builder.setMessage(getString(R.string.oegv_eid_accept_contract_errmsg_2));
            }
            else{
                builder.setTitle(getString(R.string.lanrotia_eid_accept_contract_title));
                builder.setMessage(getString(R.string.lanrotia_eid_accept_contract_errmsg_2));
            }
            builder.setPositiveButton(R.string.button_ok,null);
            try {
                builder.show();
            }catch(Exception ignored){}
            return;
        }

        disableButtons();
        PreferenceData.getAppToken(context);
        // The server and API key come from the hosting activity; passing this as the listener
        // makes the task report its result through contractAccepted.
        AcceptContractTask t = new AcceptContractTask(this.fragmentActivity.server, this.fragmentActivity.getApiKey(), context, this);
        t.execute();
    }

    /**
     * Opens a document in the ViewData activity, which reads these extra keys; the external button
     * is always enabled here, and the contract design flag is added only for the oegv theme.
     */
    public void showContract(String url, String docTitle) {
        LOGGER.debug("showContract " + url);
        Intent myIntent = new Intent(fragmentActivity, ViewData.class);

        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.putExtra("WebDataUrl", url);
        myIntent.putExtra("ShowPreviewText", false);
        myIntent.putExtra("ShowExternButton", true);
        if( ThemeUtil.isOegv(context) )
            myIntent.putExtra("EidContractDesign", true);
        myIntent.putExtra("title", docTitle);
        startActivity(myIntent);
    }

    /**
     * When the response status is not OK, the activity's error handler receives
     * CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED; in both cases the fragment is then replaced by
     * EIDGetStatusFragment.
     */
    @Override
    public void contractAccepted(BasicResponse resp) {
        if( !resp.hasStatusOk() ){
            this.fragmentActivity.handleError(ResultCode.CONTRACT_NOT_ACCEPTED_VDA_NOT_ACTIVATED);
        }
        FragmentUtil.replaceFragment(this.fragmentActivity, EIDGetStatusFragment.class);
    }
}
