/*
 * Runs a fingerprint check in a dialog and reports the result to a FingerprintCallback. The caller
 * constructs it with the callback, sets the texts and calls init with a CryptoObject before
 * showing it. onResume starts FingerprintManager.authenticate with a new CancellationSignal and
 * onPause cancels it, so scanning runs only while the dialog is resumed. Failure, error and help
 * events update the status text and turn the icon. On success an animation plays, and only when it
 * ends is fingerprintSuccessful called and the dialog dismissed. The cancel button calls
 * fingerprintCanceled and dismisses.
 */
package at.lanrotia.mobsig.library.fragments;

import android.animation.Animator;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintSignatureDialog
    extends DialogFragment
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintSignatureDialog.class);
    public static final String TAG = "FingerprintDialog";
    /**
     * Duration in milliseconds for the status icon animations.
     */
    public static final int ANIMATION_DURATION = 500;

    /**
     * Defaults from the constructor are empty strings, with the subtitle null.
     */
    private String m_title, m_subtitle, m_description, m_negativeButtonText;
    /**
     * Replaced in onCreate by the application context, which is then used to get the fingerprint
     * service.
     */
    private Context m_context;
    private FingerprintCallback m_callback;

    private FingerprintManager fingerprintManager;

    /**
     * While this is null, onResume starts no authentication, and the dialog only waits for the
     * cancel button.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Recreated on every onResume, because a signal stays cancelled once onPause has cancelled it.
     */
    private android.os.CancellationSignal cancellationSignal;

    protected ImageView statusImage;
    protected TextView statusText;

    public FingerprintSignatureDialog (Context context, FingerprintCallback callback)
    {
        m_context = context;
        m_callback = callback;
        m_title = "";
        m_subtitle = null;
        m_description = "";
        m_negativeButtonText = "";
    }

    public void setTitle (String title)
    {
        m_title = title;
    }

    public void setSubtitle (String subtitle)
    {
        m_subtitle = subtitle;
    }

    public void setDescription (String description)
    {
        m_description = description;
    }

    public void setNegativeButtonText (String negativeButtonText)
    {
        m_negativeButtonText = negativeButtonText;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        LOGGER.info ("onCreate");
        super.onCreate (savedInstanceState);
        // The retained instance keeps its fields across configuration changes, including the
        // callback and texts passed through the constructor and setters.
        setRetainInstance (true);
        fingerprintManager = (FingerprintManager) (m_context = getActivity().getApplicationContext()).getSystemService (
            Context.FINGERPRINT_SERVICE);
    }

    @Override
    public void onResume ()
    {
        LOGGER.debug("resume");
        super.onResume ();
        cancellationSignal = new android.os.CancellationSignal ();
        if (cryptoObject != null)
        {
            try
            {
                // Flags 0 and a null handler mean the callbacks arrive on the main looper. If
                // authenticate throws, the exception is logged and an error text is shown.
                fingerprintManager.authenticate (cryptoObject, cancellationSignal, 0, new AuthenticationCallback (), null);
            }
            catch (IllegalArgumentException | IllegalStateException | SecurityException e)
            {
                LOGGER.error ("onResume authenticate throws exception ", e);
                showErrorText (getString (R.string.fingerprint_auth_failed));
            }
        }
    }

    @Override
    public void onPause ()
    {
        LOGGER.debug("pause");
        super.onPause ();
        // Stops the pending authentication; the next onResume starts a new one with a fresh
        // signal.
        cancellationSignal.cancel ();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.debug("onCreateView");
        View content = inflater.inflate (R.layout.fragment_fingerprint, container);

        statusImage = content.findViewById (R.id.imageViewFingerprintStatus);
        statusText = content.findViewById (R.id.textViewFingerprintStatus);
        Button cancelButton = content.findViewById (R.id.buttonFingerprintCancel);
        cancelButton.setText (m_negativeButtonText);
        TextView dlgTitle = content.findViewById (R.id.fingerprintDialogTitle);
        dlgTitle.setText (m_title);
        TextView descr = content.findViewById (R.id.textViewFingerprintDescription);
        descr.setText (m_description);
        // The title is put on both the dialog window and the title view in the layout.
        getDialog ().setTitle (m_title);
        cancelButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                LOGGER.debug("onCancelPressed");
                // The callback runs before the dismiss. dismissAllowingStateLoss also works after
                // the activity state has been saved, and a failure there is only logged.
                m_callback.fingerprintCanceled ();
                try
                {
                    dismissAllowingStateLoss();
                }
                catch (Exception e)
                {
                    LOGGER.error ("FingerprintSignatureDialog:onCancelPressed dismiss throws exception (ignored) ", e);
                }
            }
        });
        // Back and outside touches do not close the dialog, so it closes only through the cancel
        // button or a successful scan.
        setCancelable (false);
        return content;
    }

    public void init (FingerprintManager.CryptoObject cryptoObject)
    {
        this.cryptoObject = cryptoObject;
    }

    /**
     * rotationBy adds 90 degrees to the current angle, so each error keeps turning the icon: after
     * two errors it stands at 180 degrees.
     */
    private void showErrorText (CharSequence text)
    {
        LOGGER.debug("showErrorText " + text);
        statusImage.setImageResource (R.drawable.ic_fingerprint_error);
        statusText.setText (text);
        statusImage.animate ().rotationBy (90).setInterpolator (new OvershootInterpolator (1.4f)).setDuration (ANIMATION_DURATION);
    }

    /**
     * The icon starts at 60 degrees and animates back to 0 over ANIMATION_DURATION;
     * fingerprintSuccessful is called from onAnimationEnd, so the result arrives only after the
     * animation finishes.
     */
    private void showSuccessText ()
    {
        LOGGER.debug("showSuccessText");
        try
        {
            statusText.setText (getString (R.string.fingerprint_auth_success));
        }
        catch (Exception e)
        {
            LOGGER.error ("showSuccessText unable to set status text/color");
        }
        statusImage.setImageResource (R.drawable.ic_fingerprint_done);
        statusImage.setRotation (60f);
        statusImage.animate ().rotation (0f).setInterpolator (new DecelerateInterpolator (1.4f)).setDuration (ANIMATION_DURATION)
            .setListener (new Animator.AnimatorListener ()
            {
                @Override
                public void onAnimationStart (Animator animation)
                {
                }

                @Override
                public void onAnimationEnd (Animator animation)
                {
                    m_callback.fingerprintSuccessful (cryptoObject);
                  try
                  {
                      dismissAllowingStateLoss();
                  }
                  catch (Exception e)
                  {
                    LOGGER.error ("onAnimationEnd dismiss throws exception (ignored) ", e);
                  }
                }

                @Override
                public void onAnimationCancel (Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat (Animator animation)
                {
                }
            });
    }

    /**
     * An inner class, so its handlers can call the dialog's display methods. Only
     * onAuthenticationSucceeded leads to a callback; the other handlers just update the text.
     */
    private class AuthenticationCallback
        extends FingerprintManager.AuthenticationCallback
    {

        /**
         * Called when a finger is read but not recognised; scanning goes on, so the user can try
         * again.
         */
        @Override
        public void onAuthenticationFailed ()
        {
            LOGGER.debug("AuthenticationCallback onAuthenticationFailed");
            super.onAuthenticationFailed ();
            showErrorText (getString (R.string.fingerprint_auth_failed));
        }

        /**
         * An unrecoverable error ends this authenticate call with no further callbacks; the dialog
         * keeps showing the error until cancel is pressed or the next onResume starts a new scan.
         */
        @Override
        public void onAuthenticationError (int errorCode, CharSequence errString)
        {
            LOGGER.debug("AuthenticationCallback onAuthenticationError " + errorCode);
            super.onAuthenticationError (errorCode, errString);
            showErrorText (errString);
        }

        /**
         * Help hints use the same error display as failures.
         */
        @Override
        public void onAuthenticationHelp (int helpCode, CharSequence helpString)
        {
          LOGGER.debug("AuthenticationCallback onAuthenticationHelp" + helpCode + " / " + helpString);
            super.onAuthenticationHelp (helpCode, helpString);
            showErrorText (helpString);
        }

        @Override
        public void onAuthenticationSucceeded (FingerprintManager.AuthenticationResult result)
        {
            LOGGER.debug("AuthenticationCallback onAuthenticationSucceeded");
            super.onAuthenticationSucceeded (result);
            showSuccessText ();
        }
    }
}
