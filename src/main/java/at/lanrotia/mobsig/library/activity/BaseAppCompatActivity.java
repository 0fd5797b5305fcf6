/*
 * Base activity that, on creation, blocks screenshots in release builds, picks a theme from
 * ThemeUtil.isOegv and reads the chosen server from PreferenceData. The title setters write only
 * to the support action bar and then call updateSubTitle, which marks any non-production server in
 * the subtitle. The handleError overloads all lead to the four-argument int form or to the Status
 * form, and subclasses override these to act on a result. Back navigation and permission results
 * are passed to the current DefaultFragment found through FragmentUtil.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import at.lanrotia.mobsig.library.BuildConfig;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.Server;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAppCompatActivity extends AppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseAppCompatActivity.class);

    public static final int REQUEST_CAMERA = 1;

    /**
     * Read in onCreate and again in updateActivationState; updateSubTitle compares it against
     * "automatic", Server.PRODUCTION and Server.ACCEPTANCE.
     */
    public String server;

    /**
     * These public fields are assigned from outside this class; BaseOegvActivity uses packageName
     * and slIPCReturnUrl to choose how to return, and reqID with transactionID to build its SL
     * command extra.
     */
    public String packageName = null;

    public String slIPCReturnUrl = null;

    public String reqID = null;
    public String transactionID = null;
    public String appName = null;
    public String appSignature = null;
    public String referrerUri = null;

    public int helpTextId = 0;
    public int buttonLabelId = 0;

    public boolean eidRegMode = false;

    public boolean testMode = false;

    public String deviceFriendlyName = null;

    public String hostAppId = null;

    public boolean isSL1Activity = false;

    /**
     * True only after enableBackIcon found an action bar; disableBackIcon and each onCreate set it
     * back to false.
     */
    protected boolean backButtonEnabled = false;

    /**
     * Used by the two-argument handleError when isOegv is true, which passes inner code 0 and
     * handled true; otherwise it passes the outer code as the inner code and handled false.
     */
    private static final boolean DEFAULT_INNER_RESULT_HANDLED = true;
    private static final int DEFAULT_INNER_RESULT_CODE = 0;

    public boolean tagX = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backButtonEnabled = false;

        if (!BuildConfig.DEBUG) {
            // Do not allow screenshots in release builds
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The theme is set before super.onCreate so the views created afterwards use it; when
        // isOegv is false, the invisible-action-bar variant is used.
        if (ThemeUtil.isOegv(this)) {
            setTheme(ThemeUtil.getTheme(this));
        } else {
            setTheme(ThemeUtil.getThemeWithInvisibleActionBar(this));
        }
        // Loaded before any subclass calls setTitle, so the first subtitle already reflects the
        // stored server.
        server = PreferenceData.getServer(this);

        super.onCreate(savedInstanceState);
    }

    /**
     * Lets a subclass such as PdfViewer2 switch back to the theme with a visible action bar after
     * this onCreate chose another one.
     */
    public void setThemeWithActionBar() {
        setTheme(ThemeUtil.getTheme(this));
    }

    /**
     * Compares only the default locale's language code, ignoring case; a null language gives
     * false.
     */
    public boolean isGerman() {
        String language = Locale.getDefault().getLanguage();
        boolean isDe = false;
        if (language != null) {
            isDe = language.equalsIgnoreCase("de");
        }
        return isDe;
    }

    public String getApiKey() {
        return PreferenceData.getApiKey(this);
    }

    /**
     * Both branches show the up button, and when isOegv is false the icon is also replaced with
     * the white back arrow; with no action bar nothing changes, not even backButtonEnabled.
     */
    public void enableBackIcon() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            if (ThemeUtil.isOegv(this)) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                backButtonEnabled = true;
            } else {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_white_24);
                backButtonEnabled = true;
            }
        }
    }

    /**
     * When isOegv is true the up button is hidden; otherwise it stays visible with a menu icon, so
     * a false backButtonEnabled does not mean the home button is gone.
     */
    public void disableBackIcon() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            if (ThemeUtil.isOegv(this)) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                backButtonEnabled = false;
            } else {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeAsUpIndicator(R.drawable.baseline_menu_white_24);
                backButtonEnabled = false;
            }
        }
    }

    /**
     * super.setTitle is not called, so without a support action bar the title is not changed at
     * all.
     */
    @Override
    public void setTitle(int titleId) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(titleId);
            updateSubTitle(supportActionBar);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
            updateSubTitle(supportActionBar);
        }
    }

    /**
     * The subtitle is shown only for a non-empty server other than "automatic" and
     * Server.PRODUCTION. Server.ACCEPTANCE gets the acceptance text, and any other value gets the
     * test-system text. A null or empty server clears the subtitle.
     */
    private void updateSubTitle(ActionBar supportActionBar) {
        if (supportActionBar == null) {
            return;
        }
        boolean showInfo = false;
        if (server != null && !server.isEmpty()) {
            showInfo = !server.equals("automatic") && !server.equals(Server.PRODUCTION);
        }
        if (showInfo) {
            CharSequence s = getText(R.string.subtitle_testsystem);
            if (server.equals(Server.ACCEPTANCE)) {
                s = getText(R.string.subtitle_acceptancesystem);
            }
            if (ThemeUtil.isOegv(this)) {
                // The two branches differ only in colours: white on red when isOegv is true, black
                // on yellow otherwise.
                supportActionBar.setSubtitle(Html.fromHtml("<p style='color: #ffffff; background-color: #ff0000'>" + s + "</p>"));
            } else {
                supportActionBar.setSubtitle(Html.fromHtml("<p style='color: #000000; background-color: #ffcc00'>" + s + "</p>"));
            }
        } else {
            supportActionBar.setSubtitle("");
        }
    }

    public final void handleError(int resultCode) {
        this.handleError(resultCode, false);
    }

    /**
     * Negative codes are logged at info level as success and all others as errors, before the code
     * is passed on with the inner values chosen by theme.
     */
    public final void handleError(int resultCode, boolean isSL2Command) {
        if (resultCode < 0) {
            LOGGER.info("handleError return OK with resultCode=" + resultCode);
        } else {
            LOGGER.error("handleError with resultCode=" + resultCode);
        }
        if (ThemeUtil.isOegv(this)) {
            // return with inner result code
            handleError(resultCode, DEFAULT_INNER_RESULT_CODE, DEFAULT_INNER_RESULT_HANDLED, isSL2Command);
        } else {
            handleError(resultCode, resultCode, !DEFAULT_INNER_RESULT_HANDLED, isSL2Command);
        }
    }

    public final void handleError(int resultCode, int innerResultCode, boolean innerResultHandled) {
        this.handleError(resultCode, innerResultCode, innerResultHandled, false);
    }

    /**
     * The default only logs, so an activity that does not override this is left open and unchanged
     * by any error.
     */
    public void handleError(int resultCode, int innerResultCode, boolean innerResultHandled, boolean isSL2Command) {
        // The method should be overwritten in the Activity (oegv, a-trust)
        LOGGER.error("not implemented");
    }

    public final void handleError(Status status) {
        this.handleError(status, false);
    }

    public void handleError(Status status, boolean addSLCommand) {
        // The method should be overwritten in the Activity (oegv, a-trust)
        LOGGER.error("not implemented");
    }

    /**
     * If the backpress button is pressed the current fragment handles it
     *
     * @return yes (true) or no (false)
     */
    public boolean navigateBack() {
        // False when no DefaultFragment is current, which leaves the caller to handle the back
        // press itself.
        DefaultFragment currentFragment = FragmentUtil.getCurrentDefaultFragment(this);
        if (currentFragment != null) {
            return currentFragment.onBackPressed();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a DefaultFragment gets the forwarded result; super runs first so the activity's own
        // handling is not skipped.
        DefaultFragment fragment = FragmentUtil.getCurrentDefaultFragment(this);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The server is re-read first, and the current title is then set again only so that
     * updateSubTitle runs with the new value. The action bar title is used if present, else the
     * activity title.
     */
    public void updateActivationState() {
        LOGGER.info("updateActivationState");
        this.server = PreferenceData.getServer(this);
        ActionBar supportActionBar = getSupportActionBar();
        CharSequence t = (supportActionBar != null && supportActionBar.getTitle() != null) ? supportActionBar.getTitle() : getTitle();
        setTitle(t);
    }

    /**
     * Default only logs; BaseOegvActivity overrides both navigation hooks.
     */
    public void goToSettings() {
        LOGGER.error("goToSettings not implemented");
    }

    public void goToStartFragment() {
        LOGGER.error("goToStartFragment not implemented");
    }

    public void successfulSignature() {
        // to be overwritten
    }

    /**
     * If no view has focus, a fresh View supplies the token for the call. Any exception, such as a
     * missing input service, is logged and swallowed.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        } catch (Exception ex) {
            LOGGER.error("exception in hideKeyboard", ex);
        }
    }

}
