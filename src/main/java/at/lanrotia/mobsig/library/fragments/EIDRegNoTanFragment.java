/*
 * Shows an eID registration notice with a theme-specific layout, plus a single button that leaves
 * the screen. Two public flags, set by the caller before the view is built, steer it. EidHome
 * swaps the message text and changes the button target. nextGetEidStatus sends the button to
 * EIDGetStatusFragment instead. Without either flag, the button opens a plain RequestTanFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDRegNoTanFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegNoTanFragment.class);
    private View rootView;
    /**
     * Checked first in the click handler, so it wins over EidHome when both are true.
     */
    public boolean nextGetEidStatus = false;
    public boolean EidHome = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.e_id_registrierung);
            rootView = inflater.inflate(R.layout.fragment_oegv_eidreg_no_tan, container, false);
            fragmentActivity.disableBackIcon();
            // The alternative text is applied only when the layout contains message_no_tan.
            if (EidHome) {
                TextView tv = rootView.findViewById(R.id.message_no_tan);
                if (tv != null) {
                    tv.setText(R.string.oegv_no_tan_home);
                }
            }

        } else {
            title = getActivity().getString(R.string.e_id_registrierung);;
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eidreg_no_tan, container, false);
            if (EidHome) {
                TextView tv = rootView.findViewById(R.id.message_no_tan);
                if (tv != null) {
                    tv.setText(R.string.lanrotia_eidreg_no_tan_home);
                }
            }
        }

        Button b = rootView.findViewById(R.id.buttonBack);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Order decides the target: nextGetEidStatus, then EidHome, then the default
                    // TAN request screen.
                    if (nextGetEidStatus) {
                        FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
                    } else if (EidHome) {
                        // A new instance is built so that eidFingerprint can be set on it before
                        // the switch; the class-based replace used in the other branches cannot
                        // carry the flag.
                        RequestTanFragment f= new RequestTanFragment();
                        f.eidFingerprint=true;
                        FragmentUtil.replaceFragment(fragmentActivity, f);
                    } else {
                        FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                    }
                }
            });
        }
        return rootView;
    }
}
