/*
 * Shows registration information from a bundled HTML page and lets the user continue activation by
 * confirming with a biometric prompt. The page language follows fragmentActivity.isGerman.
 * showInfoBehoerde or showInfoWeb, called before the view is created, choose the page; with
 * neither set, the Behoerde page is used. The next button hands control to ActivationHelper, which
 * reports back through this fragment's ATBiometricManagerCallback methods; these forward to the
 * helper and re-enable the buttons. Both the back button and the back key return to
 * RegisterStep1Fragment. Creating the view also stores "automatic" as the server preference.
 */
package at.lanrotia.mobsig.library.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterInfoFragment extends DefaultFragment implements ATBiometricManagerCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterInfoFragment.class);

    private View rootView;
    /**
     * Created in onCreateView with this fragment as its callback. confirmFingerprint and both
     * biometric callbacks use it, so they rely on the view having been created.
     */
    private ActivationHelper activationHelper;

    private Button buttonBack = null;
    private Button buttonNext = null;

    /**
     * Read only in onCreateView. If both flags are set, the Behoerde page wins because its branch
     * is checked first.
     */
    private boolean showRegInfoBehoerde = false;
    private boolean showRegInfoWeb = false;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        fragmentActivity.enableBackIcon();
        title = getActivity().getString(R.string.register_1_lanrotia_title);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_register_info, container, false);
        if (rootView == null) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        // Overwrites any previously stored server with "automatic" each time the view is created.
        PreferenceData.setServer(fragmentActivity, "automatic");

        final WebView webview = rootView.findViewById(R.id.idWebView);

        buttonNext = rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmFingerprint(v);
                }
            });
        }
        buttonBack = rootView.findViewById(R.id.buttonBack);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegisterStep1Fragment f = new RegisterStep1Fragment();
                    FragmentUtil.replaceFragment(fragmentActivity, f);
                }
            });
        }

        activationHelper = new ActivationHelper(context, fragmentActivity, this);

        if (webview != null) {
            // Example: with showRegInfoWeb set and a non-German activity, the final filename is
            // RegInfoWeb_EN.html. With no flag set, it stays the Behoerde page in the activity's
            // language.
            String filename = "file:///android_asset/RegInfoBehoerde_DE.html";
            if (!fragmentActivity.isGerman()) {
                filename = "file:///android_asset/RegInfoBehoerde_EN.html";
            }

            if (showRegInfoBehoerde) {
                filename = "file:///android_asset/RegInfoBehoerde_DE.html";
                if (!fragmentActivity.isGerman()) {
                    filename = "file:///android_asset/RegInfoBehoerde_EN.html";
                }
            } else if (showRegInfoWeb) {
                filename = "file:///android_asset/RegInfoWeb_DE.html";
                if (!fragmentActivity.isGerman()) {
                    filename = "file:///android_asset/RegInfoWeb_EN.html";
                }

            }
            // Allows images and zoom, and the transparent background lets the layout's own
            // background show through the page.
            webview.getSettings().setLoadsImagesAutomatically(true);
            webview.loadUrl(filename);
            webview.getSettings().setSupportZoom(true);
            webview.setBackgroundColor(Color.TRANSPARENT);
        }

        return rootView;
    }

    public void showInfoBehoerde() {
        showRegInfoBehoerde = true;
    }
    public void showInfoWeb() {
        showRegInfoWeb = true;
    }

    /**
     * Used around the biometric confirmation so that neither button can be pressed while it is
     * pending.
     */
    private void disableButtons() {
        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonBack);
    }
    private void enableButtons() {
        ViewUtils.enable(buttonNext);
        ViewUtils.enable(buttonBack);
    }

    /**
     * Reports CANCELED to the activity's error handler.
     */
    public void cancel() {
        fragmentActivity.handleError(ResultCode.CANCELED);
    }

    @Override
    public boolean onBackPressed() {
        RegisterStep1Fragment f = new RegisterStep1Fragment();
        FragmentUtil.replaceFragment(fragmentActivity, f);

        // do not execute base class
        return true;
    }

    public void confirmFingerprint(View v) {
        LOGGER.debug("confirm fingerprint");

        disableButtons();
        // A false result re-enables the buttons and reports GENERAL_ERROR. On true the buttons
        // stay disabled until one of the biometric callbacks arrives.
        if (!activationHelper.confirmFingerprint(v)) {
            enableButtons();
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError errCode, String errString) {
        // The helper handles the error first; only then are the buttons enabled again.
        activationHelper.onATBiometricManagerError(errCode, errString);
        enableButtons();
    }

    @Override
    public void onATBiometricManagerSucceeded(Signature sig) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        // The Signature from the biometric check is handed to the helper before the buttons are
        // re-enabled.
        activationHelper.onATBiometricManagerSucceeded(sig);
        enableButtons();
    }

}
