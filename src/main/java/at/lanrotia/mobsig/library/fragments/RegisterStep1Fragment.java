/*
 * Builds the first registration screen in one of two themed layouts and starts device activation
 * from it. ThemeUtil.isOegv picks the variant, and in that theme the host activity's helpTextId
 * (1, 2 or anything else) picks the layout and title. The next button turns both buttons off,
 * shows the progress bar and hands the click to ActivationHelper.confirmFingerprint. The fragment
 * is the helper's biometric callback: it passes both outcomes back to the same helper, then turns
 * the buttons on again. Back and failures end the flow through fragmentActivity.handleError with a
 * ResultCode, and because the helper is only created at the end of onCreateView, the clicks and
 * callbacks depend on that method having finished.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseLanroTiaActivity;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.ActivationHelper;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStep1Fragment extends DefaultFragment  implements ATBiometricManagerCallback {

    private final static Logger LOGGER = LoggerFactory.getLogger(RegisterStep1Fragment.class);
    private ProgressBar progressBar;
    private Button buttonBack = null;
    private Button buttonNext = null;

    /**
     * Set only by onCreateView_oegv or onCreateView_LanroTia; every view lookup below reads from
     * it.
     */
    private View rootView;

    /**
     * Created at the end of onCreateView with this fragment as its callback, so confirmFingerprint
     * and both biometric callbacks work only once a view has been built.
     */
    private ActivationHelper activationHelper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        if (ThemeUtil.isOegv(context)) {
            onCreateView_oegv(inflater, container);
            fragmentActivity.disableBackIcon();
        } else {
            onCreateView_LanroTia(inflater, container);
            fragmentActivity.disableBackIcon();
            // In the non-oegv theme the server preference is reset to "automatic" each time this
            // view is created.
            PreferenceData.setServer(fragmentActivity, "automatic");

            BaseLanroTiaActivity lanrotiaActivity = (BaseLanroTiaActivity)fragmentActivity;
            // This check only logs a warning; registration goes on as normal when a PIN is
            // required.
            if (null != lanrotiaActivity && lanrotiaActivity.pinRequired()) {
                LOGGER.warn("in RegisterStep1Fragment and pin required !!!");
            }
        }

        // rootView is only set by onCreateView_oegv or onCreateView_LanroTia. If it is still null,
        // the activity gets error 1 and no view is returned, so nothing below may assume views
        // exist.
        if (null == rootView) {
            LOGGER.error("rootView is null????");
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
            return null;
        }

        // The progress bar starts hidden and indeterminate; disableButtons shows it while a
        // confirmation runs, and enableButtons hides it again.
        progressBar = rootView.findViewById(R.id.progressBar4);
        if (null != progressBar) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
        }

        // Each layout variant may lack either button, so listeners are attached only to buttons
        // that were found.
        buttonNext = rootView.findViewById(R.id.buttonNext);

        if (null != buttonNext) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickStart(v);
                }

            });
        }

        buttonBack = rootView.findViewById(R.id.buttonBack);

        if (null != buttonBack) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }

        // Built after the views exist and given this fragment, so the helper's biometric results
        // come back through the two callback methods at the end of this class.
        activationHelper = new ActivationHelper(context, fragmentActivity, this);

        return rootView;
    }

    private void onClickStart(View v) {
        // Buttons are turned off before confirmation starts so neither can be pressed while it
        // runs; they come back on in confirmFingerprint on failure or in one of the callbacks.
        disableButtons();
        confirmFingerprint(v);

    }

    /**
     * The three text rows show HTML strings, but auto-linking and link clicks are switched off, so
     * a tap is handled by the row's container view and not by links inside the text.
     */
    private void onCreateView_LanroTia(LayoutInflater inflater, ViewGroup container) {
        title = getActivity().getString(R.string.register_1_lanrotia_title);

        rootView = inflater.inflate(R.layout.fragment_lanrotia_register_1, container, false);

        TextView line1 = rootView.findViewById(R.id.line1);
        TextView line2 = rootView.findViewById(R.id.line2);
        TextView line3 = rootView.findViewById(R.id.line3);
        View viewLine1 = rootView.findViewById(R.id.viewLine1);
        View viewLine2 = rootView.findViewById(R.id.viewLine2);
        View viewLine3 = rootView.findViewById(R.id.viewLine3);

        if (null != line1) {
            line1.setAutoLinkMask(0);
            line1.setLinksClickable(false);
            line1.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_1)));
        }

        if (null != viewLine1) {
            viewLine1.setOnClickListener(new View.OnClickListener() {
                            @Override
                public void onClick(View v) {
                }
            });
        }

        if (null != line2) {
            line2.setAutoLinkMask(0);
            line2.setLinksClickable(false);
            line2.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_3)));
        }

        if (null != viewLine2) {
            viewLine2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second row opens RegisterInfoFragment in its web mode, replacing this
                    // fragment.
                    RegisterInfoFragment fragment = new RegisterInfoFragment();
                    fragment.showInfoWeb();
                    FragmentUtil.replaceFragment(fragmentActivity, fragment);

                }
            });
        }

        if (null != line3) {
            line3.setAutoLinkMask(0);
            line3.setLinksClickable(false);
            line3.setText(Html.fromHtml(getString(R.string.register_1_lanrotia_text_2)));
        }

        if (null != viewLine3) {
            viewLine3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The third row opens the same info fragment, set up by showInfoBehoerde
                    // instead.
                    RegisterInfoFragment fragment = new RegisterInfoFragment();
                    fragment.showInfoBehoerde();
                    FragmentUtil.replaceFragment(fragmentActivity, fragment);

                }
            });
        }

    }



    /**
     * helpTextId 1 and 2 each get their own layout, and any other value falls through to the
     * default layout; every branch sets both title and rootView.
     */
    private void onCreateView_oegv(LayoutInflater inflater, ViewGroup container) {
        String txt;

        if (1 == fragmentActivity.helpTextId) {

            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_vorregistrierung,
                    container, false);

            txt = getActivity().getString(R.string.eogv_eid_vorreg_text);
            TextView helpText = rootView.findViewById(R.id.helpText);
            if (null != helpText) {
                helpText.setText(Html.fromHtml(txt));
            }

        } else if (2 == fragmentActivity.helpTextId) {

            title = getActivity().getString(R.string.oegv_eid_reg_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1_eidregother,
                    container, false);

            txt = getActivity().getString(R.string.oegv_eid_reg1_body);
            TextView helpText = rootView.findViewById(R.id.helpText);
            if (null != helpText) {
                helpText.setText(Html.fromHtml(txt));
            }

            TextView tvInfoboxText = rootView.findViewById(R.id.tvInfoboxText);
            if (null != tvInfoboxText) {

                // The infobox string is parsed as HTML and its URLSpans are swapped for
                // ClickableSpans chosen by the span's URL, so in-text anchors run app code.
                String msg = getString(R.string.oegv_reg_step1_infobox_body);
                CharSequence linkedText = Html.fromHtml(msg);

                // If parsing yields no text, the raw string is shown and no spans are rewritten.
                if (linkedText.length() <= 0) {
                    tvInfoboxText.setText(msg);
                } else {

                    SpannableStringBuilder spannableText =
                            new SpannableStringBuilder(linkedText);

                    // getSpans returns its own array, so removing spans inside the loop does not
                    // disturb the iteration.
                    URLSpan[] spans =
                            spannableText.getSpans(0, linkedText.length(), URLSpan.class);

                    for (URLSpan span : spans) {

                        // The range and flags are read before the old span is removed, so the
                        // replacement covers exactly the same characters.
                        int start = spannableText.getSpanStart(span);
                        int end = spannableText.getSpanEnd(span);
                        int flags = spannableText.getSpanFlags(span);

                        // URLs are compared exactly; a URLSpan with any other URL is left in place
                        // and keeps its default click behaviour.
                        if (span.getURL().equals("#einfacherUmstieg")) {

                            ClickableSpan clickableSpan = new ClickableSpan() {

                                @Override
                                public void onClick(final View view) {

                                    // Opens a fixed web address in an external viewer, and
                                    // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps that activity out
                                    // of the recent-tasks list.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://oe.gv.at/u/id-austria-einfach"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);

                                }

                            };

                            spannableText.setSpan(clickableSpan, start, end, flags);
                            spannableText.removeSpan(span);

                        } else if (span.getURL().equals("#AppAnmelden")) {

                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(final View widget) {
                                    // This anchor does not navigate itself; it reports
                                    // GOTO_HANDYSIGNATUR_LOGIN to the activity, which decides
                                    // where to go.
                                    fragmentActivity.handleError(ResultCode.GOTO_HANDYSIGNATUR_LOGIN);
                                }

                                @Override
                                public void updateDrawState(final TextPaint ds) {
                                    // Because super is not called, the span gets neither the link
                                    // colour nor an underline, so this text looks like the text
                                    // around it.
                                    ds.setUnderlineText(false);
                                }
                            };

                            spannableText.setSpan(clickableSpan, start, end, flags);
                            spannableText.removeSpan(span);

                        }
                    }
                    tvInfoboxText.setText(spannableText);
                }

                // LinkMovementMethod is needed for ClickableSpans to receive taps; it is set on
                // both the raw-text and the rewritten-span paths.
                tvInfoboxText.setMovementMethod(LinkMovementMethod.getInstance());

            }

        } else {

            title = getActivity().getString(R.string.register_1_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_1, container, false);

            txt = getString(R.string.register_1_oegv_text);
            TextView helpText = rootView.findViewById(R.id.helpText);
            if (null != helpText) {
                helpText.setText(Html.fromHtml(txt));
            }
       }

    }


    /**
     * Paired with enableButtons: ViewUtils toggles both buttons, and the progress bar is shown
     * only while they are off.
     */
    private void disableButtons() {
        if (null != progressBar)
            progressBar.setVisibility(View.VISIBLE);

        ViewUtils.disable(buttonNext);
        ViewUtils.disable(buttonBack);

    }


    private void enableButtons() {
        if (null != progressBar)
            progressBar.setVisibility(View.GONE);

        ViewUtils.enable(buttonNext);
        ViewUtils.enable(buttonBack);

    }



    public void cancel() {
        // Cancelling ends registration by reporting CANCELED to the host activity.
        fragmentActivity.handleError(ResultCode.CANCELED);
    }


    public void confirmFingerprint(View v) {
        LOGGER.debug("confirm fingerprint");
        // A false result means confirmation could not start, so the buttons come back on and
        // GENERAL_ERROR is reported; on true the outcome arrives later through one of the
        // callbacks below.
        boolean simpleVersion = activationHelper.confirmFingerprint(v);
        if (!simpleVersion) {
            enableButtons();
            fragmentActivity.handleError(ResultCode.GENERAL_ERROR);
        }
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError errCode, String errString) {
        // The helper handles the error first, and only then are the buttons re-enabled so the user
        // can retry.
        activationHelper.onATBiometricManagerError(errCode, errString);

        enableButtons();
    }

    @Override
    public void onATBiometricManagerSucceeded(Signature sig) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        // Success is passed to the helper; the buttons are re-enabled here as well, whatever the
        // helper does next.
        activationHelper.onATBiometricManagerSucceeded(sig);
        enableButtons();
    }


}
