/*
 * Fullscreen dialog shown after consent that displays a title and the provider name, then
 * continues the flow as soon as its view exists. onViewCreated fills the text and either resumes a
 * pending eID action or, if none was given, reports acceptance with the consent choice through the
 * accept callback. The factories set the fields directly; the two-argument factory always treats
 * the consent as to be stored.
 */
package at.prilara.oegvat.openid;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import at.prilara.oegvat.R;
import at.prilara.oegvat.databinding.DialogBiometricBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Biometric scan processing step UI window
 */
public class BiometricFragment extends DialogFragment {

    private DialogBiometricBinding binding;
    private EidProcessDto dto;
    private UserInterfaceAdapter.ConsentAcceptCallback accept;
    /**
     * true from the short factory; otherwise the checkbox state from the consent screen.
     */
    private boolean storeConsentChecked;
    private EidOpenIdProcessStrategy.ResumeEidAction resumeEidAction;

    private static final Logger log = LoggerFactory.getLogger(BiometricFragment.class);
    static final String DIALOG_FRAGMENT_TAG = "BiometricFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the style to fullscreen dialog
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DialogBiometricBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        populateUI(dto);

        // Only one path continues the flow: a resume action wins over accept, and with neither set
        // the fragment only shows its text.
        if (resumeEidAction != null) {
            resumeEidAction.resume();
        } else if (accept != null) {
            // The second argument is always false on this path.
            accept.accept(storeConsentChecked, false);
        }
    }

    private void populateUI(EidProcessDto dto) {
        // title
        Spanned spanned = HtmlCompat.fromHtml(getText(R.string.consent_biometric_service_of) + "<br><b>" + getText(R.string.consent_biometric_digital) + "</b>",
                HtmlCompat.FROM_HTML_MODE_COMPACT);
        binding.fragmentBiometricInclude.aServiceOfText.setText(spanned);

        // The title is set even without dto; only the header needs the provider name from dto.
        if (dto == null) {
            return;
        }

        EidProcessDto.UIOptionsMap uiOptions = dto.getUiOptions();
        binding.fragmentBiometricInclude.headerText.setText(getString(R.string.consent_header, uiOptions.getSpFriendlyName()));
    }

    public static BiometricFragment newInstance(EidProcessDto dto, UserInterfaceAdapter.ConsentAcceptCallback accept) {
        BiometricFragment biometricFragment = new BiometricFragment();
        biometricFragment.dto = dto;
        biometricFragment.accept = accept;
        // The short factory has no checkbox, so consent storage defaults to true and no resume
        // action is set.
        biometricFragment.storeConsentChecked = true;
        return biometricFragment;
    }

    public static BiometricFragment newInstance(EidProcessDto dto,
                                                UserInterfaceAdapter.ConsentAcceptCallback accept,
                                                EidOpenIdProcessStrategy.ResumeEidAction resumeEidAction,
                                                boolean storeConsentChecked) {
        BiometricFragment biometricFragment = new BiometricFragment();
        biometricFragment.dto = dto;
        biometricFragment.accept = accept;
        biometricFragment.storeConsentChecked = storeConsentChecked;
        biometricFragment.resumeEidAction = resumeEidAction;
        return biometricFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so no view references outlive the view.
        binding = null;
    }
}
