/*
 * Shows the current TAN from data, formatted by AccessibilityUtil.formatTan, with the back icon
 * disabled. The send button replaces this screen with RequestTanFragment. Themes for which
 * ThemeUtil.isOegv is true are rejected with GENERAL_ERROR and get no view.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************
 * Fragment showing the Sign Tan screen.
 *******************************************************************/
public class SignTanFragment extends BaseSignFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignTanFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        rootView = null;
        // This check runs before any inflation, so on rejection onCommonCreateView is never
        // reached and null is returned.
        if (ThemeUtil.isOegv(context)) {
            LOGGER.error("oegv with sign tan not allowed");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        } else {
            title = getActivity().getString(R.string.sign_fingerprint_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_sign_tan, container, false);
            // can't go back
            fragmentActivity.disableBackIcon();
        }

        onCommonCreateView();

        // send button shows the request tan screen
        if (sendButton != null) {
            // The button only navigates; it does not send anything itself.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    FragmentUtil.replaceFragment(getActivity(), RequestTanFragment.class);
                }
            });
        }

        // The TAN view may be absent from the layout, in which case no text is set.
        TextView tan = rootView.findViewById(R.id.tan);

        if (tan != null) {
            tan.setText(AccessibilityUtil.formatTan(data.getTan()));
        }

        return rootView;
    }
}
