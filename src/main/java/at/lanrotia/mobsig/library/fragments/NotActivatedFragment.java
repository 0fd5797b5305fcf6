/*
 * Error screen for an app that is either not activated or whose activation failed, selected by
 * errorInActivation, which must be set before the view is created. Its single action button resets
 * every store this screen touches: preferences, signer data, keystore, app data and the user
 * secret. It then refreshes the activation state and returns to the start fragment. The fragment
 * declines changes on push messages and consumes the back key without acting on it.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.SignerData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotActivatedFragment extends DefaultFragment
{
    private static final Logger LOGGER = LoggerFactory.getLogger(NotActivatedFragment.class);
    private View rootView;
    /**
     * Read only in onCreateView to choose between the activation-error texts and the not-activated
     * texts; both variants use the same button label.
     */
    public boolean errorInActivation = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");

        title = getActivity().getString(R.string.error_headline);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_error, container, false);
        final Button btn = rootView.findViewById(R.id.btnCancel);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LOGGER.debug("NotActivatedFragment button pressed");
                    // clear everything
                    PreferenceData.clear(context);
                    SignerData.clear(context);
                    KeystoreUtil.clear();
                    AppData.getInstance().clear();

                    AppData.getInstance().deleteUserSecret();
                    // go to start fragment
                    fragmentActivity.updateActivationState();
                    fragmentActivity.goToStartFragment();
                }
            });
        }

        final Button buttonToSettings = rootView.findViewById(R.id.buttonToSettings);
        if (buttonToSettings != null) {
            // The settings button of the shared error layout has no role here and is hidden.
            buttonToSettings.setVisibility(View.GONE);
        }

        final TextView errTitle = rootView.findViewById(R.id.error_title);
        final TextView tv = rootView.findViewById(R.id.error_message);
        if (errorInActivation) {
            if (errTitle != null) { errTitle.setText(R.string.lanrotia_err_in_activation_title); }
            // The message strings are parsed as HTML by Html.fromHtml before being shown.
            if (tv != null) { tv.setText(Html.fromHtml(getString(R.string.lanrotia_err_in_activation_msg))); }
            if (btn != null) { btn.setText(R.string.lanrotia_not_activated_btn); }
        } else {
            if (errTitle != null) { errTitle.setText(R.string.lanrotia_not_activated_title); }
            if (tv != null) { tv.setText(Html.fromHtml(getString(R.string.lanrotia_not_activated_msg))); }
            if (btn != null) { btn.setText(R.string.lanrotia_not_activated_btn); }
        }

        return rootView;
    }

    @Override
    public boolean canChangeOnPushReceived() {
        // Returns false, reporting that this screen is not to be changed when a push is received.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // do nothing to exit the activity
        return true;
    }
}
