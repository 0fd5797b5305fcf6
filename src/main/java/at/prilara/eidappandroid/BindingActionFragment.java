/*
 * Screen for managing a device binding. Buttons start binding creation, destruction, revocation
 * and existence checks through the oegvat plugin, MDS binding creation through the MDS plugin, and
 * app-id and log housekeeping. VDA and eIDAS creation take two steps: the button records
 * bindingAuthMethod and opens AuthSelectionDialogFragment, and onAuthSelection then starts the
 * matching plugin call with the chosen method. Plugin calls run on new threads and report through
 * error and success, which post to the UI thread and write into tvBindingMessage.
 */
package at.prilara.eidappandroid;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import at.prilara.common.AuthSelection;
import at.prilara.common.BindingAuthMethod;
import at.prilara.common.PreferencesAppIdService;
import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.eidappandroid.databinding.FragmentBindingActionBinding;
import at.prilara.mds.MdsPlugin;
import at.prilara.oegvat.OegvatPlugin;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingActionFragment extends Fragment implements AuthSelectionDialogFragment.AuthSelectionDialogListener {

    private FragmentBindingActionBinding binding;
    private OegvatPlugin oegvatPlugin;
    private MdsPlugin mdsPlugin;

    /**
     * Set by the create buttons just before the dialog opens and read in onAuthSelection, so it
     * must be non-null by the time a choice arrives.
     */
    private BindingAuthMethod bindingAuthMethod;

    Logger logger = LoggerFactory.getLogger(BindingActionFragment.class);

    /**
     * Reuses a MainActivity host's plugins. Any other host, which must be an AppCompatActivity,
     * gets new plugins plus a VDA component choice from the stored header, where only EGIZ_DEMO
     * selects DEMO.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity fragmentActivity = requireActivity();

        if (fragmentActivity instanceof MainActivity) {
            oegvatPlugin = ((MainActivity) fragmentActivity).oegvatPlugin;
            mdsPlugin = ((MainActivity) fragmentActivity).mdsPlugin;
        } else {
            oegvatPlugin = new OegvatPlugin(fragmentActivity
                    , fragmentActivity
                    , new OegvatDelegate((AppCompatActivity) fragmentActivity));

            mdsPlugin = new MdsPlugin(getContext(), fragmentActivity, new MdsDelegate((AppCompatActivity) fragmentActivity));

            VdaComponentSelector.getInstance().select(
                    DataStore.getVdaComponentValue(fragmentActivity) == VdaHeader.EGIZ_DEMO ?
                            VdaComponentSelector.Name.DEMO :
                            VdaComponentSelector.Name.LANROTIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = FragmentBindingActionBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Only records the method; the plugin call starts after a choice in the dialog.
        binding.btBindingCreate.setOnClickListener(v -> {

            bindingAuthMethod = BindingAuthMethod.VDA;

            showAuthSelectionDialog(); // Show the selection dialog
        });

        // MDS creation needs no dialog and goes straight to the MDS plugin on a new thread.
        binding.btBindingCreateMds.setOnClickListener(v -> {
            setProgressStart();
            new Thread(() -> {
                mdsPlugin.executeCreateBinding("MDS Bindung erstellen", "Please scan QR code",
                        this::error,
                        this::success);
            }).start();
        });

        binding.btBindingCreateQrEidas.setOnClickListener(v -> {
            // Show creation dialog
            bindingAuthMethod = BindingAuthMethod.EIDAS;


            showAuthSelectionDialog();
        });

        binding.btBindingDestroy.setOnClickListener(v -> {
            setProgressStart();

            // The revoke switch is read on the background thread when the call starts, and its
            // value is passed through as the last argument.
            new Thread(() -> oegvatPlugin.executeDestroyBinding(
                            this::error,
                            this::success,
                            binding.swBindingRevokeCallVda.isChecked()))
                    .start();
        });

        binding.btBindingRevoke.setOnClickListener(v -> {
            setProgressStart();

            new Thread(() -> oegvatPlugin.executeRevokeBinding(
                            this::error,
                            this::success,
                            binding.swBindingRevokeCallVda.isChecked()))
                    .start();
        });

        binding.btLog.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), LogActivity.class);
            // The path is relative to the app files directory; LogActivity joins it to
            // getFilesDir() by string concatenation, hence the leading separator.
            intent.putExtra(LogActivity.PARAM_DIRECTORY, File.separator + "logs" + File.separator + "binding");
            startActivity(intent);
        });

        binding.btLogId.setOnClickListener(v -> {
            // Stores a fresh random UUID under "app-log-uuid" in the default preferences; nothing
            // on screen confirms it.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putString("app-log-uuid", UUID.randomUUID().toString())
                    .apply();
        });

        binding.tvBindingMessage.setText("...");
        binding.tvBindingInfo.setText("...");
        binding.btBindingCheck.setOnClickListener(v -> {
            setProgressStart();

            // The result is pretty-printed with an indent of 2, and a "success" that is missing or
            // false counts as no binding. success is called too so the progress bar is hidden.
            new Thread(() -> oegvatPlugin.executeHasBinding(
                            this::error,
                            jsonObject -> {
                                UiThread.post(this, () -> {
                                    try {
                                        binding.tvBindingMessage.setText(jsonObject.toString(2));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (jsonObject.optBoolean("success")) {
                                        binding.tvBindingInfo.setText("Binding exists");
                                    } else {
                                        binding.tvBindingInfo.setText("Binding does not exist");
                                    }
                                });


                                success(jsonObject);

                            }))
                    .start();
        });

        binding.btBindingGenAppId.setOnClickListener(v -> {
            final String nextAppId = UUID.randomUUID().toString();

            // Writes a new random id as current and clears the previous entry. The copy button
            // reads the current id through PreferencesAppIdService.
            PreferenceManager
                    .getDefaultSharedPreferences(requireContext())
                    .edit()
                    .putString("app-id-previous", null)
                    .putString("app-id-current", nextAppId)
                    .apply();

            binding.tvBindingMessage.setText("Generated appId: " + nextAppId);
        });

        binding.btBindingCopyAppId.setOnClickListener(v -> {
            final String appId = new PreferencesAppIdService(requireContext()).getCurrentAppId();
            final ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText("appid", appId);
            clipboard.setPrimaryClip(clip);
            binding.tvBindingMessage.setText("Current appId: " + appId + "\nCopied to clipboard!");
        });
    }

    /**
     * A null result only hides the progress bar; otherwise the JSON, indented by 2, replaces the
     * message text.
     */
    private void success(JSONObject jsonObject) {
        UiThread.post(this, () -> {
            setProgressFin();
            if (jsonObject != null) {
                try {
                    binding.tvBindingMessage.setText(jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only class names are shown: a RuntimeException wrapping an IOException gives "Error:
     * RuntimeException with cause IOException".
     */
    private void error(Throwable e) {
        UiThread.post(this, () -> {
            setProgressFin();
            String causeName = "Unknown";
            if (e.getCause() != null) causeName = e.getCause().getClass().getSimpleName();
            String text = String.format("Error: %s with cause %s", e.getClass().getSimpleName(), causeName);
            binding.tvBindingMessage.setText(text);
        });
    }

    private void setProgressStart() {
        ProgressBar pb = binding.progressBar;
        pb.bringToFront();
        pb.setVisibility(View.VISIBLE);
    }

    private void setProgressFin() {
        ProgressBar pb = binding.progressBar;
        pb.setVisibility(View.GONE);
    }


    public static Fragment newInstance() {
        return new BindingActionFragment();
    }

    /**
     * Using the child fragment manager ties the dialog to this fragment, which also acts as its
     * listener.
     */
    private void showAuthSelectionDialog() {
        AuthSelectionDialogFragment dialog = new AuthSelectionDialogFragment();
        dialog.setAuthSelectionDialogListener(this);
        FragmentManager fragmentManager = getChildFragmentManager();
        dialog.show(fragmentManager, "AuthSelectionDialogFragment");
    }

    @Override
    public void onAuthSelection(AuthSelection selection) {
        // The progress bar is shown before dispatch. VDA passes the binding URL, the chosen
        // selection, the stored VDA header and default help texts. EIDAS passes only the URL and
        // the selection. QR_CODE only logs a warning.
        setProgressStart();

        switch (bindingAuthMethod) {
            case VDA: {
                new Thread(() -> {
                    oegvatPlugin.executeCreateBinding(
                            DataStore.getBindingUrl(requireContext()),
                            selection,
                            DataStore.getVdaComponentValue(requireContext()),
                            VdaHelpTextHolder.DEFAULT,
                            this::error,
                            (jsonObject) -> {
                                success(jsonObject);

                                UiThread.post(this, () -> {
                                    try {
                                        binding.tvBindingMessage.setText(jsonObject.toString(2));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                    );

                }).start();
                break;
            }
            case EIDAS: {
                new Thread(() -> {
                    oegvatPlugin.executeCreateEidasBinding(
                            DataStore.getBindingUrl(requireContext()),
                            selection,
                            this::error,
                            this::success
                    );

                }).start();
                break;
            }
            case QR_CODE:{
                logger.warn("Binding Authentication Method is not supported: "+ BindingAuthMethod.QR_CODE);
                break;
            }

        }
    }
}
