/*
 * Shows the eID consent step as a fullscreen dialog, or a mandate selection dialog when built with
 * a perform-action callback. The factory used fixes the mode. The accept-callback factory leaves
 * callback null, so onCreateView inflates the consent layout. The callback factory makes
 * onCreateView return no view and onCreateDialog build the radio-button mandate dialog. In consent
 * mode, onViewCreated wires the buttons and populateUI fills the header, main text, expandable
 * details and store-consent checkbox from the EidProcessDto; login passes the dto, accept
 * callback, resume action and checkbox state to a BiometricFragment.
 */
package at.prilara.oegvat.openid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import at.prilara.oegvat.R;
import at.prilara.oegvat.databinding.DialogConsentBinding;
import at.prilara.utils.FragmentDelegate;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * DialogFragment class for the EID consent processing step
 * */
public class AndroidDialogEidUiFragment extends DialogFragment {

    // Fragment fields
    private EidProcessDto dto;
    /**
     * Set only by the consent factory and passed on unchanged to the BiometricFragment when login
     * is tapped.
     */
    private UserInterfaceAdapter.ConsentAcceptCallback accept;
    /**
     * Non-null only when the mandate factory was used; its presence switches both onCreateView and
     * onCreateDialog to mandate mode.
     */
    private UserInterfaceAdapter.PerformActionCallback callback;
    private UserInterfaceAdapter.CancelCallback cancel;
    /**
     * Used to show the biometric fragment and to pop this fragment off the back stack by its tag.
     */
    private FragmentDelegate fragmentDelegate;
    /**
     * Inflated only in consent mode and cleared in onDestroyView, so code that finishes after the
     * view is gone must check it for null, as the logo loader does.
     */
    private DialogConsentBinding binding;
    /**
     * Null unless setResumeState was called; forwarded as-is to the BiometricFragment, where it
     * takes priority over the accept callback.
     */
    private EidOpenIdProcessStrategy.ResumeEidAction resumeEidAction;

    private static final Logger log = LoggerFactory.getLogger(AndroidDialogEidUiFragment.class);
    /**
     * Name popped inclusively on cancel, so the cancel button removes this fragment from the back
     * stack only if it was added under this tag.
     */
    static final String DIALOG_FRAGMENT_TAG = "AndroidDialogEidUiFragment";

    // create new instance without mandate selection callback
    public static AndroidDialogEidUiFragment newInstance(EidProcessDto dto,
                                                         UserInterfaceAdapter.ConsentAcceptCallback accept,
                                                         UserInterfaceAdapter.CancelCallback cancel,
                                                         FragmentDelegate fragmentDelegate) {
        AndroidDialogEidUiFragment androidDialogEidUiFragment = new AndroidDialogEidUiFragment();
        androidDialogEidUiFragment.dto = dto;
        androidDialogEidUiFragment.cancel = cancel;
        androidDialogEidUiFragment.accept = accept;
        // Keeping callback null selects the consent layout in onCreateView and the default dialog
        // in onCreateDialog.
        androidDialogEidUiFragment.callback = null;
        androidDialogEidUiFragment.fragmentDelegate = fragmentDelegate;
        return androidDialogEidUiFragment;
    }

    /**
     * Mandate-mode factory: a non-null callback makes onCreateDialog return the mandate selection
     * dialog; accept stays null.
     */
    public static AndroidDialogEidUiFragment newInstance(EidProcessDto dto,
                                                         UserInterfaceAdapter.PerformActionCallback callback,
                                                         UserInterfaceAdapter.CancelCallback cancel,
                                                         FragmentDelegate fragmentDelegate) {
        AndroidDialogEidUiFragment androidDialogEidUiFragment = new AndroidDialogEidUiFragment();
        androidDialogEidUiFragment.dto = dto;
        androidDialogEidUiFragment.cancel = cancel;
        androidDialogEidUiFragment.accept = null;
        androidDialogEidUiFragment.callback = callback;
        androidDialogEidUiFragment.fragmentDelegate = fragmentDelegate;
        return androidDialogEidUiFragment;
    }

     /**
      * Applies the fullscreen style in onCreate, before onCreateDialog builds the dialog that uses
      * it.
      */
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the style to fullscreen dialog
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //  button listener for toggle details/not details
        binding.fragmentConsentInclude.btToggleDetailText.setOnClickListener(v -> toggleHiddenTextViews());
        // The first label uses the show string; after that, toggleHiddenTextViews picks label and
        // icon from the current visibility of hiddenUID.
        binding.fragmentConsentInclude.btToggleDetailText.setText(getString(R.string.consent_show_more_button, getString(R.string.consent_show)));

        // button listenter for cancel
        binding.fragmentConsentInclude.btCancel.setOnClickListener(v -> safeDismissFullscreenDialog());

        // Login opens the biometric step and passes the checkbox state as the store-consent
        // choice.
        binding.fragmentConsentInclude.btLogin.setOnClickListener(v -> {
            // continue with the biometric step, passing on the store consent choice
            BiometricFragment biometricFragment = BiometricFragment.newInstance(dto, accept, resumeEidAction,
                    binding.fragmentConsentInclude.storeConsentCheckbox.isChecked());

            fragmentDelegate.showFragment(biometricFragment, BiometricFragment.DIALOG_FRAGMENT_TAG,true);
        });

        // Fills the views from dto; if dto or its consent is null, the layout keeps its defaults
        // while the buttons still work.
        populateUI();
    }

    /**
     * safely remove the dialog from backstack including cancellation call
     */
    private void safeDismissFullscreenDialog() {
        // The cancel callback runs before the back stack pop, and only if one was given.
        if ( cancel != null) {
            cancel.cancel();
        }
        // POP_BACK_STACK_INCLUSIVE also removes the entry with this tag itself, not just the
        // entries above it.
        fragmentDelegate.popBackStack(DIALOG_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Toggle functionality for hidden view
     */
    private void toggleHiddenTextViews() {

        // Label and icon both read the visibility before it changes. When hiddenUID is GONE, the
        // label becomes the hide string, the icon becomes expand_less, and the view then becomes
        // VISIBLE.
        binding.fragmentConsentInclude.btToggleDetailText.setText(getString(R.string.consent_show_more_button,
                binding.fragmentConsentInclude.hiddenUID.getVisibility() == View.GONE ? getString(R.string.consent_hide) : getString(R.string.consent_show)));

        binding.fragmentConsentInclude.btToggleDetailText
                .setIconResource(binding.fragmentConsentInclude.hiddenUID.getVisibility() != View.GONE ? R.drawable.ic_baseline_expand_more_24 : R.drawable.ic_baseline_expand_less_24);

        // Must stay last; if it moved above the label and icon updates, they would read the new
        // state and show the opposite text.
        binding.fragmentConsentInclude.hiddenUID
                .setVisibility(binding.fragmentConsentInclude.hiddenUID.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns no view so the dialog from onCreateDialog is the only content; onViewCreated,
        // which uses binding, is only called when a view is returned.
        if (callback != null) return null; // mandate selection: the dialog of onCreateDialog
        binding = DialogConsentBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Consent mode uses the default DialogFragment dialog, which hosts the inflated view with
        // the fullscreen style.
        return callback != null ? getMandateDialog() : super.onCreateDialog(savedInstanceState);
    }

    /**
     * Populate UI with information from the EIDProcessDto object
     */
    private void populateUI() {

        // Both dto and its consent must be present; otherwise nothing is filled, including the
        // logo and the privacy link.
        if (dto == null) return;

        final EidProcessDto.UIOptionsMap uiOptions = dto.getUiOptions();
        final EidProcessDto.Consent consent = dto.getConsent();

        if (consent == null) return;

        // also enable store conent behaviour
        binding.fragmentConsentInclude.storeConsentCheckbox.setChecked(dto.hasUiOptionActivated("userConsentStored"));
        // The checkbox starts checked when userConsentStored is active and cannot be toggled by
        // taps unless storeConsent is active; it still shows that initial state.
        if (!dto.hasUiOptionActivated("storeConsent"))
            binding.fragmentConsentInclude.storeConsentCheckbox.setClickable(false);

        // prepare main text string
        String mainText = getString(R.string.consent_text_consent, uiOptions.getServiceUrl(), uiOptions.getSpFriendlyName());
        // set info text if info only is used
        if ((consent.getAttributes() != null && consent.getAttributes().getConsent() != null
                && consent.getAttributes().getConsent().isEmpty()) || consent.getAttributes().getConsent() == null)
            mainText = getString(R.string.consent_text_info, uiOptions.getServiceUrl(), uiOptions.getSpFriendlyName());
        // The logo is decoded in the background, so the texts below are set without waiting for
        // it.
        showSpLogo(uiOptions);
        // mainText is the info-only string when the consent attribute map is null or empty, and
        // the consent string otherwise. It is parsed as HTML, and LinkMovementMethod makes its
        // links tappable.
        binding.fragmentConsentInclude.mainText.setText(HtmlCompat.fromHtml(mainText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        binding.fragmentConsentInclude.mainText.setMovementMethod(LinkMovementMethod.getInstance());

        binding.fragmentConsentInclude.headerText.setText(getString(R.string.consent_header, uiOptions.getSpFriendlyName()));

        // adapt hidden text view box
        int area = R.string.consent_attributes_basedata_private;
        // Public service providers get a different area label inside the basic-data header.
        if (consent.isPublicSp()) area = R.string.consent_attributes_basedata_public;

        // Header text attributes
        String consentAttributesHeader = "<b>" + getString(R.string.consent_attributes) + "</b>";
        String baselineDataAttributesHeader = "<b><u>" + getString(R.string.consent_attributes_basedata, getString(area)) + "</u></b>";
        String technicalAttributesHeader = "<b>" + getString(R.string.consent_attributes_technical) + "</b>";

        // Get consent attributes as string
        String consentAttributesStr;
        String baselineDataAttributesStr;
        String technicalDataAttributesStr;

        EidProcessDto.Consent.Attributes attributes = consent.getAttributes();

        // A null consent map becomes an empty one, so that list shows the none entry; the info and
        // technical maps are passed as they are.
        consentAttributesStr = getAttributesString(attributes.getConsent() != null ? attributes.getConsent() : new HashMap<>());
        baselineDataAttributesStr = getAttributesString(attributes.getInfo());
        technicalDataAttributesStr = getAttributesString(attributes.getTechnical());

        // The details block ends with this line, built from the provider name and the consent's
        // app id.
        String uniqueId = getString(R.string.consent_uid, uiOptions.getSpFriendlyName(), consent.getAppId());

        // Merge attributes and header into a big string for the hidden text view
        CharSequence hiddenTextSequence = "<br>" + consentAttributesHeader + consentAttributesStr + "<br>" +
                baselineDataAttributesHeader + baselineDataAttributesStr + "<br>" + technicalAttributesHeader +
                technicalDataAttributesStr + "<br>" + uniqueId + "<br>";

        // Checkbox text
        String checkboxText = "<b>" + getString(attributes.getConsent() == null || attributes.getConsent().size() == 0 ?
                R.string.consent_hide_info : R.string.consent_store_consent)  + "</b><br>" + getString(R.string.consent_skip);
        // Bold first line: the hide-info text when there are no consent attributes, the
        // store-consent text otherwise, followed by the skip line.
        binding.fragmentConsentInclude.storeConsentCheckbox.setText(HtmlCompat.fromHtml(checkboxText, HtmlCompat.FROM_HTML_MODE_COMPACT));

        // Add privacy policy text
        String hiddenPrivacyLinkText = getString(R.string.consent_privacy, uiOptions.getSpFriendlyName());

        // The br tags put the privacy text on its own line; the plain hiddenPrivacyLinkText string
        // is searched for again later to attach the click handler.
        String hiddenPrivacyLink = "<br>" + hiddenPrivacyLinkText + "<br>";

        // The whole details block is parsed as HTML in one pass, and the rendered text is what
        // makeTextClickable searches with indexOf.
        hiddenTextSequence = HtmlCompat.fromHtml(hiddenTextSequence + hiddenPrivacyLink, HtmlCompat.FROM_HTML_MODE_COMPACT);

        // fill the attribute string into the hidden text view
        binding.fragmentConsentInclude.hiddenUID.setText(hiddenTextSequence);

        // LinkMovementMethod is what lets clickable spans in this text receive taps.
        binding.fragmentConsentInclude.hiddenUID.setMovementMethod(LinkMovementMethod.getInstance());

        // make the privacy text clickable, opening the privacy statement in Custom Tabs
        CustomClickHandler.makeTextClickable(binding.fragmentConsentInclude.hiddenUID, hiddenPrivacyLinkText, () -> {

            // Runs when the privacy text is tapped. It opens the provider's privacy statement URL
            // in a Custom Tab, with the primary colour as the default toolbar and the dark primary
            // colour in the dark scheme.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            // set toolbar color from resources
            int toolbarColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryDigitalberatung);
            int secondaryToolbarColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryDarkDigitalberatung);

            // Custom Tab Color Scheme. No transition animations are performed
            builder.setDefaultColorSchemeParams(
                    new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(toolbarColor)
                            .build());

            builder.setColorSchemeParams(
                    CustomTabsIntent.COLOR_SCHEME_DARK,
                    new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(secondaryToolbarColor)
                            .build());
            builder.setShowTitle(true);

            CustomTabsIntent intent = builder.build();
            // getContext() is read at tap time; the URL comes from the uiOptions captured when
            // populateUI ran.
            intent.launchUrl(getContext(), Uri.parse(uiOptions.getPrivacyStatementUrl()));
        });
    }

    /**
     * Display SP logo from base64 data string
     */
    private void showSpLogo(EidProcessDto.UIOptionsMap uiOptions){

        // Hidden first, so nothing shows if the string is empty, decoding fails or the view is
        // destroyed before decoding ends.
        binding.fragmentConsentInclude.consentSpLogo.setVisibility(View.GONE);
        final String spLogo = uiOptions.getSpLogo();

        if (spLogo != null && spLogo.length() > 0) {

            // Base64 and bitmap decoding run on a plain background thread; only the view update is
            // posted back to the UI thread.
            new Thread(() -> {
                try {
                    // The regex strips an optional data-URI prefix: data:image/png;base64,AAA
                    // becomes AAA. A bare Base64 string has no image/ part and passes unchanged.
                    byte[] decodedString = Base64.decode(spLogo.replaceFirst("(data)?(:)?image/.*;base64,",""), Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not a decodable image, which
                    // the UI step checks.
                    final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    final Activity activity = getActivity();
                    // If the fragment is detached by the time decoding ends, the result is
                    // dropped.
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        // binding is null after onDestroyView, so a late result does not touch a
                        // destroyed view.
                        if (decodedByte != null && binding != null) {
                            binding.fragmentConsentInclude.consentSpLogo.setImageBitmap(decodedByte);
                            binding.fragmentConsentInclude.consentSpLogo.setVisibility(View.VISIBLE);
                        }
                    });

                }catch (Exception e){
                    // Errors such as invalid Base64 are only logged, and the logo stays hidden.
                    log.warn("Could not display SP Logo", e);
                }
            }).start();
        }
    }

    // build attributes string for single list and header
    private String getAttributesString(HashMap<String, EidProcessDto.Consent.Attribute> attributes){

        // Builds an HTML list from the map values in iteration order, inserting each value's
        // toString as-is; an empty map yields a single none item, two values yield two items.
        StringBuilder attributesString = new StringBuilder();
        attributesString.append("<ul>");

        if (attributes.size() == 0) {
            attributesString.append("<li>&nbsp;" + getString(R.string.consent_attributes_none) + "</li>");
        }

        for (EidProcessDto.Consent.Attribute attribute : attributes.values()) {
            attributesString.append("<li>&nbsp;" + attribute.toString() + "</li>");
        }
        attributesString.append("</ul>");

        return attributesString.toString();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached when the dialog is cancelled, for example by back. It reports cancel like the
        // cancel button does, but does not pop the back stack itself.
        super.onCancel(dialog);
        if (cancel != null) {
            cancel.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so no view references outlive the view; the logo loader checks this field.
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fallback for mandate mode when inputs are missing. Back and outside taps cannot dismiss it;
     * OK reports cancel and then closes it.
     */
    private Dialog getInternalErrorDialog() {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_error_title)
                .setMessage(R.string.dialog_error_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (cancel != null) {
                        cancel.cancel();
                    }
                    safeDismiss(dialog);
                }).create();
    }

    private Dialog getMandateDialog() {

        final List<EidProcessDto.Mandate> mandates = dto == null ? null : dto.getMandates();
        // If any of these is missing, or the mandate list is empty, no choice can be offered, so
        // the error dialog is returned instead.
        if (mandates == null || cancel == null || callback == null || mandates.size() == 0) {
            log.error("getMandateDialog: member variables null");
            return getInternalErrorDialog();
        }
        // init UI elements
        final Dialog dialog = new Dialog(getContext(), R.style.Dialog);
        dialog.setContentView(R.layout.openid_mandate_selection);
        dialog.setCanceledOnTouchOutside(false);
        // Outside taps are ignored but back still cancels the dialog, which reaches onCancel and
        // the cancel callback.
        dialog.setCancelable(true);
        dialog.setTitle(R.string.title_mandate_selection);
        // allow multi line title
        final TextView tvTitle = dialog.findViewById(android.R.id.title);
        final TextView errorTextView = dialog.findViewById(R.id.errorTextView);
        // The platform title view may not exist in this dialog style, hence the null check.
        if (tvTitle != null) {
            tvTitle.setSingleLine(false);
        }
        final Button btLogin = dialog.findViewById(R.id.bt_login);
        final Button btCancel = dialog.findViewById(R.id.bt_cancel);
        final RadioGroup group = dialog.findViewById(R.id.rbGroup);

        // Any selection enables login and hides the error that the login handler shows when
        // nothing is checked.
        group.setOnCheckedChangeListener((radioGroup, i) -> {
            // enable button once something is selected
            btLogin.setEnabled(true);
            errorTextView.setVisibility(View.GONE);
        });

        // add mandates to radio group
        for (final EidProcessDto.Mandate mandate : mandates) {

            final RadioButton button = new RadioButton(getContext());
            button.setText(mandate.getMandator());
            // The selection key is kept in the tag and read back on login; generated ids let the
            // group track which button is checked.
            button.setTag(mandate.getSelectionKey());
            button.setId(View.generateViewId());
            group.addView(button);
        }
        // set login button listener
        btLogin.setOnClickListener(v -> {

            final int checkedId = group.getCheckedRadioButtonId();

            log.debug("getMandateDialog: selected index " + checkedId);

            // show error if no option is selected
            if (checkedId == View.NO_ID) {
                log.warn("getMandateDialog: No valid radio button selected");
                errorTextView.setVisibility(View.VISIBLE);
                return;
            }
            // Uses the same id as checkedId; the tag is cast back to the String key and stored in
            // dto before confirming.
            final RadioButton selectedButton = group.findViewById(group.getCheckedRadioButtonId());
            dto.setSelectedMandate((String) selectedButton.getTag());

            // The dialog is dismissed before CONFIRM is performed, so it is gone when the flow
            // continues.
            safeDismiss(dialog);
            callback.performAction(EidProcessAction.CONFIRM);
        });

        // set cancel listener
        btCancel.setOnClickListener(v -> {
            log.debug("getMandateDialog: Cancel");
            safeDismiss(dialog);
            // Here dismiss comes before cancel, the reverse of the order in
            // safeDismissFullscreenDialog.
            cancel.cancel();
        });

        return dialog;
    }

    private void safeDismiss(DialogInterface dialog) {

        // Any exception from dismiss is logged and swallowed, so callers always go on to their
        // callback.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            log.debug("safeDismiss: Ignore exception on dismiss()", e);
        }
    }

    /**
     * Must be called before login is tapped for the value to reach the BiometricFragment.
     */
    public void setResumeState(EidOpenIdProcessStrategy.ResumeEidAction resumeEidAction) {
        this.resumeEidAction = resumeEidAction;
    }
}
