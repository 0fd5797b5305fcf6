/*
 * Shows a one-screen eID registration message with one button, and decides where that button
 * leads. Callers use a static showMessage method, which fills the fields on a new instance before
 * it replaces the current fragment. onCreateView reads those fields, so they must be set before
 * the view is built. Under the Oegv theme the button passes the stored result code to handleError;
 * otherwise it moves on to EIDGetStatusFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDMessageFragment extends DefaultFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDMessageFragment.class);

    /**
     * Heading text. When it is null, the inherited title chosen by theme in onCreateView is shown
     * instead.
     */
    private String viewtitle = null;
    private String line1 = null;
    private String line2 = null;
    private String buttontxt = null;
    /**
     * Used only on a button click under the Oegv theme, where it goes to handleError. The
     * one-argument showMessage leaves it at OK.
     */
    private int resultCode = ResultCode.OK;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("Show message '" + line1 + "' and '" + line2 + "'");
        }
        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_eid_message, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            title = getActivity().getString(R.string.lanrotia_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_message, container, false);
        }

        // The heading prefers the caller's title over the theme default. Both showMessage
        // overloads normally supply one.
        TextView tvTitle = rootView.findViewById(R.id.eid_message_title);
        if (viewtitle != null) {
            tvTitle.setText(viewtitle);
        } else {
            tvTitle.setText(title);
        }

        TextView textView = rootView.findViewById(R.id.eid_message);
        // Both message lines are parsed as HTML, so markup in the strings shows as formatting
        // rather than literal tags.
        textView.setText(Html.fromHtml(line1));
        Button button = rootView.findViewById(R.id.buttonNext);
        // The button is optional in the layout, so its text and its listener are set only when it
        // exists.
        if (button != null) {
            button.setText(buttontxt);
        }
        TextView textView2 = rootView.findViewById(R.id.eid_message2);
        // Without a second line, its view is removed from main_layout so it takes no space. If the
        // lookup or removal throws, for example because main_layout is missing or is not a
        // LinearLayout, the view is only blanked.
        if (line2 != null) {
            textView2.setText(Html.fromHtml(line2));
        } else {
            try {
                LinearLayout layout1 = rootView.findViewById(R.id.main_layout);
                layout1.removeView(textView2);
            } catch (Exception e) {
                textView2.setText("");
            }
        }

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClick();
                }
            });
        }
        return rootView;
    }

    /**
     * Reads the theme again at click time. Under Oegv this ends the flow with the stored result
     * code; otherwise the status screen follows.
     */
    private void buttonClick() {
        if (ThemeUtil.isOegv(context)) {
            fragmentActivity.handleError(resultCode);
        } else {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        }
    }

    /**
     * Fills in the theme's registration title and button text, with no second line and result code
     * OK. Under Oegv, a click then calls handleError(ResultCode.OK).
     */
    public static void showMessage(BaseAppCompatActivity parent, String line1) {
        if (ThemeUtil.isOegv(parent.getApplicationContext())) {
            showMessage(parent, ResultCode.OK, parent.getString(R.string.oegv_eid_reg_title), line1, null, parent.getString(R.string.register_3_oegv_button));
        } else {
            showMessage(parent, ResultCode.OK, parent.getString(R.string.lanrotia_eid_reg_title), line1, null, parent.getString(R.string.register_3_lanrotia_button));
        }
    }

    /**
     * Fields are set directly on the new instance, not through a Bundle, so they exist only on
     * this object. They are assigned before replaceFragment leads to onCreateView.
     */
    public static void showMessage(BaseAppCompatActivity parent, int resultCode, String title, String line1, String line2, String buttontxt) {
        EIDMessageFragment f = new EIDMessageFragment();
        f.viewtitle = title;
        f.line1 = line1;
        f.line2 = line2;
        f.buttontxt = buttontxt;
        f.resultCode = resultCode;
        FragmentUtil.replaceFragment(parent, f);
    }
}
