/*
 * Shows a fixed page of the password-reset flow with three HTML-formatted text lines and two
 * buttons. One button leaves the flow through the hosting activity's handleError with
 * ResultCode.REGISTER_E_DELIVERY; the other replaces this fragment with ResetPwdStart. No state is
 * kept between calls, because the root view lives only inside onCreateView. Cancelling shows the
 * shared password-reset cancel dialog.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.OegvDialogs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ResetPwdChooseElectronicDelivery:
 * Contains logic for "Choose Electronic Delivery" View.
 */
public final class ResetPwdChooseElectronicDelivery extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdChooseElectronicDelivery.class);

    public ResetPwdChooseElectronicDelivery() {
    }
    /**
     * sets the associated xml-layout file,
     * initializing gui components,
     * sets up On-Click-Listeners for gui components,
     * sets UI strings according to the current language
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getString(R.string.oegv_pwd_reset_title);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_oegv_choose_electronic_delivery, container, false);

        fragmentActivity.disableBackIcon();

        TextView tv = rootView.findViewById(R.id.pwd_reset_txt);
        if(tv != null) {
            // Each line comes from a string resource holding markup, rendered with Html.fromHtml.
            tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_ced_line1)));
        }

        tv = rootView.findViewById(R.id.pwd_reset_txt3);
        if(tv != null) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_ced_line3)));
        }

        tv = rootView.findViewById(R.id.pwd_reset_txt5);
        if(tv != null) {
            tv.setText(Html.fromHtml(getString(R.string.oegv_pwd_ced_line5)));
        }

        Button btn1 = rootView.findViewById(R.id.pwd_reset_start2);
        if(btn1 != null) {
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands control to the activity's error handler instead of changing fragments,
                    // passing the fixed arguments 22 and false along with the result code.
                    fragmentActivity.handleError(ResultCode.REGISTER_E_DELIVERY, 22, false);
                }
            });
        }

        Button btn2 = rootView.findViewById(R.id.pwd_reset_start3);
        if(btn2 != null) {
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes to ResetPwdStart by passing its class, whereas the other reset steps
                    // pass a prepared fragment instance.
                    FragmentUtil.replaceFragment(fragmentActivity, ResetPwdStart.class);
                }
            });
        }

        return rootView;
    }

    @Override
    public boolean handleCancel() {
        // Same cancel handling as the other reset steps: shows the shared dialog and returns true.
        Dialog dlg = OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity);
        dlg.show();
        return true;
    }
}
