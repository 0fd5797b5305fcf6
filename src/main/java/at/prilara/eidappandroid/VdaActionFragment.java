/*
 * Screen of buttons that each run one VDA plug-in operation (activate, deactivate, status, open
 * signatures, contract info, eID registration status, environment) on a new background thread. The
 * plug-in comes from MainActivity when that is the host; otherwise the fragment creates its own
 * and sets the shared VdaComponentSelector from the stored value. Results reach the UI through
 * success and error, which post to the UI thread and print into the message view. Activate and
 * status also update a separate status line.
 */
package at.prilara.eidappandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.eidappandroid.databinding.FragmentVdaActionBinding;
import at.prilara.vda.VdaCompPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class VdaActionFragment extends Fragment {

    /**
     * Either shared with MainActivity or owned by this fragment; set in onActivityCreated, before
     * any button click can use it.
     */
    private VdaCompPlugin vdaCompPlugin;

    private FragmentVdaActionBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = requireActivity();
        // With MainActivity as host, its existing plug-in is reused and the selector is left
        // unchanged.
        if (activity instanceof MainActivity) {
            vdaCompPlugin = ((MainActivity) activity).vdaCompPlugin;
        }
        else {
            // Any other host gets its own plug-in and the same rule as the settings screen: only a
            // stored EGIZ_DEMO selects DEMO.
            vdaCompPlugin = new VdaCompPlugin(activity, new VdaPluginDelegate(activity));
            VdaHeader value = DataStore.getVdaComponentValue(activity);
            VdaComponentSelector.getInstance().select(value == VdaHeader.EGIZ_DEMO ?
                    VdaComponentSelector.Name.DEMO : VdaComponentSelector.Name.LANROTIA);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = FragmentVdaActionBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The status line shows "..." until activation succeeds; on error it keeps "..." and only
        // the message view changes.
        binding.btActivateVdaComp.setOnClickListener(v -> {
            binding.tvVdaStatus.setText("...");
            // Each click runs the plug-in call on a new thread off the UI thread, which is why
            // every callback posts its view updates back through UiThread.post.
            Thread thread = new Thread(() ->
                    vdaCompPlugin.executeActivateVda(
                            "A",
                            VdaHelpTextHolder.DEFAULT,
                            this::error,
                            message -> {
                                VdaActionFragment.this.success(message);
                                // The status line gets the raw one-line JSON text, while success
                                // shows the same object indented in the message view.
                                UiThread.post(this, () -> binding.tvVdaStatus.setText(message.toString()));
                            }
                    ));
                thread.start();
            }
        );

        // Deactivation leaves both text views unchanged until a result arrives.
        binding.btDeactivateVdaComp.setOnClickListener(v -> {
            Thread thread = new Thread(() ->
                vdaCompPlugin.executeDeactivateVda(VdaActionFragment.this::error, VdaActionFragment.this::success));
            thread.start();
            }
        );

        binding.tvVdaStatus.setText("...");
        binding.btVdaStatus.setOnClickListener(v -> {
            binding.tvVdaStatus.setText("...");
            new Thread(() -> {
                vdaCompPlugin.executeVdaStatus(
                    throwable -> {
                        // errors are ignored here
                    },
                    jsonObject -> {
                        UiThread.post(this, () -> {
                            // The label comes from the stored choice, not from the reply: a stored
                            // EGIZ_DEMO gives "Demo-VDA is activated" or "Demo-VDA is not
                            // activated", and any other value gives the same texts with
                            // "A-Trust-VDA".
                            String selectedVda = (DataStore.getVdaComponentValue(requireContext()) ==
                                    VdaHeader.EGIZ_DEMO) ? "Demo-VDA" :
                                    "A-Trust-VDA";
                            // optBoolean gives false when "success" is missing or not a boolean,
                            // so a null or incomplete reply reads as not activated.
                            if (null != jsonObject && jsonObject.optBoolean("success")){
                                binding.tvVdaStatus.setText(selectedVda +
                                        " is activated");
                            }
                            else {
                                binding.tvVdaStatus.setText(selectedVda +
                                        " is not activated");
                            }
                        });
                        // Also prints the full reply into the message view; a null reply leaves
                        // that view unchanged.
                        VdaActionFragment.this.success(jsonObject);
                    }
                );
            }).start();
        });

        binding.btVdaSignatures.setOnClickListener(v -> {
            new Thread(() ->
                    vdaCompPlugin.showVdaOpenSignatures(
                    VdaHelpTextHolder.DEFAULT,
                    VdaActionFragment.this::error,
                    VdaActionFragment.this::success)
            ).start();
        });

        // Contract info, registration status and environment share the message view, and each
        // resets it to "..." before its call.
        binding.tvVdaMessage.setText("...");
        binding.btVdaContractInfo.setOnClickListener(v -> {
            binding.tvVdaMessage.setText("...");
            new Thread(
                    () -> vdaCompPlugin.executeVdaContractInfo(
                            VdaActionFragment.this::error,
                            VdaActionFragment.this::success
                    )).start();
        });

        binding.btVdaEidRegStatus.setOnClickListener(v -> {
            binding.tvVdaMessage.setText("...");
            new Thread(
                    () -> vdaCompPlugin.executeVdaEidRegistrationStatus(
                            VdaActionFragment.this::error,
                            VdaActionFragment.this::success
                    )).start();
        });

        binding.btVdaEnvironment.setOnClickListener(v -> {
            binding.tvVdaMessage.setText("...");
            new Thread(
                    () -> vdaCompPlugin.executeVdaEnvironment(
                            VdaActionFragment.this::error,
                            VdaActionFragment.this::success
                    )).start();
        });
    }

    /**
     * Pretty-prints with an indent of two spaces; a null object leaves the view as it was, and a
     * JSONException is only printed as a stack trace.
     */
    private void success(JSONObject jsonObject) {
        UiThread.post(this, () -> {
            if (jsonObject != null) {
                try {
                    binding.tvVdaMessage.setText(jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows only simple class names, not messages; for example, an IOException without a cause
     * appears as "Error: IOException with cause Unknown".
     */
    private void error(Throwable throwable) {
        UiThread.post(this, () -> {
            String error = throwable.getClass().getSimpleName();
            String cause = throwable.getCause() != null ? throwable.getCause().getClass().getSimpleName() : "Unknown";
            String msg = String.format("Error: %s with cause %s", error, cause);
            binding.tvVdaMessage.setText(msg);
        });
    }

    /**
     * Factory without arguments; the plug-in is resolved later, in onActivityCreated.
     */
    public static Fragment newInstance() {
        return new VdaActionFragment();
    }
}
