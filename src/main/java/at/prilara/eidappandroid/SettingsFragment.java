/*
 * Settings screen that loads the binding, SAML and OpenID service URLs from DataStore into three
 * text fields and writes each edit straight back, on every text change and again when a field
 * loses focus. Preset buttons fill all three fields and the VDA spinner at once. Because the text
 * watchers and the spinner listener store whatever they see, a preset is saved as soon as it is
 * applied. The spinner position is the VdaHeader's integer value, and a selection is both saved
 * and used to switch the shared VdaComponentSelector between DEMO and LANROTIA. Two dry-run
 * buttons build a fresh OegvatPlugin, restore the selector from the stored value, run a check and
 * show the result in a dialog.
 */
package at.prilara.eidappandroid;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.eidappandroid.databinding.FragmentSettingsBinding;
import at.prilara.oegvat.OegvatPlugin;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends Fragment {

    /**
     * Outcomes are logged at info level; the full result text is logged only at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(SettingsFragment.class);

    /**
     * Set in onCreateView and read by onViewCreated and its listeners, so the view must exist
     * before any of them run.
     */
    private FragmentSettingsBinding binding;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Restores the selector from the stored value before the spinner exists.
        selectStoredVda();
    }

    /** Only EGIZ_DEMO maps to DEMO; every other value, including NO_AUTH, selects LANROTIA. */
    private void selectStoredVda() {
        // requireActivity throws IllegalStateException when the fragment is not attached to an
        // activity.
        FragmentActivity activity = requireActivity();
        VdaHeader value = DataStore.getVdaComponentValue(activity);
        VdaComponentSelector.getInstance().select(value == VdaHeader.EGIZ_DEMO ?
                VdaComponentSelector.Name.DEMO : VdaComponentSelector.Name.LANROTIA);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false because the fragment manager adds the returned root to
        // the container itself.
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        return binding.getRoot();

    }

    /**
     * Each field's text is loaded before its watcher is added, so the initial setText does not
     * write back to DataStore.
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        final EditText edBindingUrl = binding.edBindingUrl;
        final EditText edSamlSpUrl = binding.edSamlSpUrl;
        final EditText edOpenIdSpUrl = binding.edOpenIdSpUrl;
        final Spinner spVdaComponent = binding.spMoaVda;

        edBindingUrl.setText(DataStore.getBindingUrl(requireContext()));
        // Together with the watcher below, the value is stored on every keystroke and once more
        // when focus leaves the field.
        edBindingUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                DataStore.setBindingUrl(requireContext(), edBindingUrl.getText().toString());
            }
        });
        // Fires on every change, including the setText calls of the preset buttons, so a preset
        // reaches DataStore without the user touching the field.
        edBindingUrl.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(@NonNull Editable s) {
                DataStore.setBindingUrl(requireContext(), s.toString());
            }
        });

        edSamlSpUrl.setText(DataStore.getSamlSpUrl(requireContext()));
        edSamlSpUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                DataStore.setSamlSpUrl(requireContext(), edSamlSpUrl.getText().toString());
            }
        });
        edSamlSpUrl.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(@NonNull Editable s) {
                DataStore.setSamlSpUrl(requireContext(), s.toString());
            }
        });

        edOpenIdSpUrl.setText(DataStore.getOpenIdSpUrl(requireContext()));
        edOpenIdSpUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                DataStore.setOpenIdSpUrl(requireContext(), edOpenIdSpUrl.getText().toString());
            }
        });
        edOpenIdSpUrl.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(@NonNull Editable s) {
                DataStore.setOpenIdSpUrl(requireContext(), s.toString());
            }
        });

        // Each preset sets all three URLs and a spinner position; when the position differs from
        // the current one, the spinner listener stores the new VDA and updates the selector.
        binding.btSettingsAsitTest.setOnClickListener(v -> {
            edBindingUrl.setText("https://eid.vendor.example/binding");
            edSamlSpUrl.setText("https://eid.vendor.example/saml");
            edOpenIdSpUrl.setText("https://eid.vendor.example/notes/");
            spVdaComponent.setSelection(VdaHeader.EGIZ_DEMO.toInt());
        });
        binding.btSettingsAsitDev.setOnClickListener(v -> {
            edBindingUrl.setText("https://eid.vendor.example/bindingdev");
            edSamlSpUrl.setText("https://eid.vendor.example/saml");
            edOpenIdSpUrl.setText("https://eid.vendor.example/notes/");
            spVdaComponent.setSelection(VdaHeader.A_TRUST_ABNAHME.toInt());
        });

        binding.btSettingsMds.setOnClickListener(v -> {
            edBindingUrl.setText("https://mds.vendor.example/binding");
            edSamlSpUrl.setText("https://mds.vendor.example/sap");
            // This preset empties the OpenID field, and the watcher stores that empty text.
            edOpenIdSpUrl.setText("");
            spVdaComponent.setSelection(VdaHeader.EGIZ_DEMO.toInt());
        });

        binding.btSettingsEidProd.setOnClickListener(v -> {
            edBindingUrl.setText("https://eid.oesterreich.gv.at/bindingservice");
            edSamlSpUrl.setText("https://api.oesterreich.gv.at/");
            edOpenIdSpUrl.setText("https://eid.egiz.gv.at/eidpilot_oidc/");
            spVdaComponent.setSelection(VdaHeader.A_TRUST_PROD.toInt());
        });
        binding.btSettingsEidQS.setOnClickListener(v -> {
            edBindingUrl.setText("https://eid2.oesterreich.gv.at/bindingservice");
            edSamlSpUrl.setText("https://api2.oesterreich.gv.at/");
            edOpenIdSpUrl.setText("https://eid.egiz.gv.at/eidpilot_q_oidc/");
            spVdaComponent.setSelection(VdaHeader.A_TRUST_ABNAHME.toInt());
        });

        binding.btSettingsEidTest.setOnClickListener(v -> {
            edBindingUrl.setText("https://eid3.oesterreich.gv.at/bindingservice");
            edSamlSpUrl.setText("https://api3.oesterreich.gv.at/");
            edOpenIdSpUrl.setText("https://eid.egiz.gv.at/eidpilot_t_oidc/");
            spVdaComponent.setSelection(VdaHeader.A_TRUST_ABNAHME.toInt());
        });


        binding.btSettingsDryRunInitial.setOnClickListener(v -> {
            // A new plug-in is built on every click; the cast requires the hosting activity to be
            // an AppCompatActivity, otherwise the click throws ClassCastException.
            OegvatPlugin oegvatPlugin = new OegvatPlugin(
                    getContext(),
                    getActivity(),
                    new OegvatDelegate((AppCompatActivity) getActivity()));
            // the plug-in's constructor registers and selects LANROTIA again
            selectStoredVda();
            // The callbacks may arrive off the main thread, so the dialog is posted to the UI
            // thread. Commas become line breaks so that each field of the result shows on its own
            // line. Nothing is shown if the fragment was detached before the result arrived.
            oegvatPlugin.executeInitialCheck(
                    error -> {
                        log.info("Initial check: error");
                        log.debug(error.toString());
                        // For example, a result text of "x=1,y=2" is shown as "x=1," and "y=2" on
                        // two lines.
                        UiThread.post(this, () -> showAlertDialog(error.toString().replace(",", ",\n")));
                    },
                    success -> {
                        log.info("Initial check: success");
                        log.debug(success.toString());
                        UiThread.post(this, () -> showAlertDialog(success.toString().replace(",", ",\n")));
                    });
        });


        binding.btSettingsDryRunExtended.setOnClickListener(v -> {
            OegvatPlugin oegvatPlugin = new OegvatPlugin(
                    getContext(),
                    getActivity(),
                    new OegvatDelegate((AppCompatActivity) getActivity()));
            // As in the initial check, the new plug-in resets the selector, so the stored choice
            // is applied again before the check starts.
            selectStoredVda();
            oegvatPlugin.executeExtendedCheck(
                    error -> {
                        log.info("Extended check: error");
                        log.debug(error.toString());
                        UiThread.post(this, () -> showAlertDialog(error.toString().replace(",", ",\n")));
                    },
                    success -> {
                        log.info("Extended check: success");
                        log.debug(success.toString());
                        UiThread.post(this, () -> showAlertDialog(success.toString().replace(",", ",\n")));
                    });
        });

        // Spinner positions are used directly as VdaHeader integer values, through toInt here and
        // valueOf in the listener, so the friendly-name list must be in the same order as those
        // values.
        List<String> moaVdaValues =  VdaHeader.toFriendlyNameList();
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, moaVdaValues);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVdaComponent.setAdapter(spinnerAdapter);
        // For example, a stored header whose toInt is 2 selects the third entry of the list.
        VdaHeader value = DataStore.getVdaComponentValue(requireContext());
        int position = value.toInt();
        spVdaComponent.setSelection(position);
        spVdaComponent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Uses the same DEMO/LANROTIA rule as onActivityCreated, so the stored value and the
                // live selector stay in step.
                DataStore.setVdaComponentValue(requireContext(), VdaHeader.valueOf(position));
                VdaComponentSelector.getInstance().select(position == VdaHeader.EGIZ_DEMO.toInt() ?
                        VdaComponentSelector.Name.DEMO : VdaComponentSelector.Name.LANROTIA);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Stored NO_AUTH maps back to LANROTIA on the next start.
                DataStore.setVdaComponentValue(requireContext(), VdaHeader.NO_AUTH);
            }
        });

        String version = "2.1.2-SNAPSHOT";
        // Produces "This is at.prilara.eidappandroid, build debug, version 2.1.2-SNAPSHOT"; the
        // package name and build type are fixed strings here.
        String buildInfo = String.format("This is %s, build %s, version %s",
                "at.prilara.eidappandroid",
                "debug",
                version);
        binding.tvBuildInfo.setText(buildInfo);
    }

    /**
     * Factory for the settings screen; it takes no arguments, so nothing is passed in a Bundle.
     */
    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Must run on the UI thread; the dry-run callbacks reach it through UiThread.post, and both
     * checks use it with the same title.
     */
    private void showAlertDialog(String status) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
        alertDialogBuilder.setTitle("Extended Check");
        // The handler does nothing itself; the dialog closes because AlertDialog buttons dismiss
        // it by default.
        alertDialogBuilder.setNegativeButton("return", (dialogInterface, i) -> {
            return;
        });
        alertDialogBuilder.setMessage(status);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
