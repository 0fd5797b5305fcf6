/*
 * Shows an error screen with a message and one or two buttons whose behaviour depends on the theme
 * and on two flags. Callers usually go through the static helpers, which create the fragment, set
 * the message and replace the current fragment. The flags are read only in onCreateView, so they
 * must be set before the view exists. The message can be set before or after: setMessage only
 * stores it until rootView exists, and onCreateView applies the stored value at its end.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorMsgFragment
    extends DefaultFragment
{
        private static final Logger LOGGER = LoggerFactory.getLogger(ErrorMsgFragment.class);

    /**
     * Null until onCreateView runs; setMessage checks it to decide whether to apply the text now
     * or later.
     */
    private View rootView;
    /**
     * At most one of the two message fields is non-null after a public setMessage call. If both
     * are null, the default error_to_report_message text is shown.
     */
    private String errorMessage = null;
    private Integer errorMessageResId = null;
    /**
     * Used only outside the Oegv theme, where the separate settings button is shown when this is
     * true.
     */
    private boolean showButtonToSettings = false;
    private boolean nextButtonGosToSettings = false;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info ("onCreateView");
        title = getActivity().getString (R.string.error_headline);
        //
        // Inflate the layout for this fragment
        //
        rootView = null;
        // Only the non-Oegv layout disables the back icon.
        if (ThemeUtil.isOegv (context))
            rootView = inflater.inflate (R.layout.fragment_oegv_error, container, false);
        else
        {
            rootView = inflater.inflate (R.layout.fragment_lanrotia_error, container, false);
            fragmentActivity.disableBackIcon ();
        }
        Button btn = rootView.findViewById (R.id.btnCancel);
        if (btn != null)
        {
      // setNextToSettings only has an effect outside the Oegv theme. Under Oegv this button always
      // calls handleError(ResultCode.GENERAL_ERROR).
      if (!ThemeUtil.isOegv(context) && nextButtonGosToSettings)
            {
                btn.setText (R.string.button_settings);
                btn.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        LOGGER.debug ("ErrorMsgFragment button pressed - goto settings");
                        fragmentActivity.goToSettings ();
                    }
                });
            }
            else
            {
                btn.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        LOGGER.debug ("ErrorMsgFragment button pressed");
                        if (ThemeUtil.isOegv (context))
                            fragmentActivity.handleError (1);
                        else
                            fragmentActivity.goToStartFragment ();
                    }
                });
            }
        }
        // Under Oegv this button is always hidden; otherwise showButtonToSettings alone decides
        // whether it appears.
        Button buttonToSettings = rootView.findViewById (R.id.buttonToSettings);
        if (buttonToSettings != null)
        {
            if (ThemeUtil.isOegv (context))
                buttonToSettings.setVisibility (View.GONE);
            else
            {
                if (showButtonToSettings)
                {
                    buttonToSettings.setVisibility (View.VISIBLE);
                    buttonToSettings.setOnClickListener (new View.OnClickListener ()
                    {
                        @Override
                        public void onClick (View v)
                        {
                            fragmentActivity.goToSettings ();
                        }
                    });
                }
                else
                    buttonToSettings.setVisibility (View.GONE);
            }
        }
        // The title view in the layout is always hidden; the headline comes from the title field
        // instead.
        TextView errTitle = rootView.findViewById (R.id.error_title);
        if (errTitle != null)
            errTitle.setVisibility (View.GONE);
        setMessage ();
        return rootView;
    }

    public void setButtonToSettings (boolean showButtonToSettings)
    {
        this.showButtonToSettings = showButtonToSettings;
    }

    //
    // change button (when not oegv) to leads to settings
    //
    public void setNextToSettings (boolean nextButtonGosToSettings)
    {
        this.nextButtonGosToSettings = nextButtonGosToSettings;
    }

    /**
     * Clearing errorMessage is needed because a non-null string takes priority over the resource
     * id.
     */
    public void setMessage (int resId)
    {
        errorMessageResId = resId;
        errorMessage = null;
        setMessage ();
    }

    public void setMessage (String msg)
    {
        errorMessage = msg;
        errorMessageResId = null;
        setMessage ();
    }

    /**
     * Returns silently when the fragment has no activity or no view yet; the stored message is
     * then applied by onCreateView. LinkMovementMethod makes links in the message clickable, and
     * any exception here is swallowed.
     */
    private void setMessage ()
    {
        if (fragmentActivity == null)
            return;
        if (rootView == null)
            return;
        try
        {
            TextView tv = rootView.findViewById (R.id.error_message);
            tv.setMovementMethod (LinkMovementMethod.getInstance ());
            if (tv != null)
            {
                if (errorMessage != null)
                    tv.setText (errorMessage);
                else if (errorMessageResId != null)
                    tv.setText (errorMessageResId);
                else
                    tv.setText (R.string.error_to_report_message);
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean canChangeOnPushReceived ()
    {
        return true;
    }

    /**
     * The message resource depends on the theme. Because the new fragment has no view yet,
     * setMessage only stores the id until onCreateView runs.
     */
    public static void showGenericErrorMessage (FragmentActivity activity)
    {
        ErrorMsgFragment err = new ErrorMsgFragment ();
        if (ThemeUtil.isOegv (activity))
            err.setMessage (R.string.error_to_report_message);
        else
            err.setMessage (R.string.error_to_report_message_lanrotia);
        FragmentUtil.replaceFragment (activity, err);
    }

    /**
     * Same flow as showGenericErrorMessage, but with a caller-supplied resource id or, in the
     * overload below, a plain string.
     */
    public static void showUserMessage (FragmentActivity activity, int resId)
    {
        ErrorMsgFragment err = new ErrorMsgFragment ();
        err.setMessage (resId);
        FragmentUtil.replaceFragment (activity, err);
    }

    public static void showUserMessage (FragmentActivity activity, String msg)
    {
        ErrorMsgFragment err = new ErrorMsgFragment ();
        err.setMessage (msg);
        FragmentUtil.replaceFragment (activity, err);
    }
}
