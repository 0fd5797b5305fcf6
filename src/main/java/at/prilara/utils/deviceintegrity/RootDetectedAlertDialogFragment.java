/*
 * Shows a non-cancelable dialog reporting a rooted device, built from the dialog_rooted layout.
 */
package at.prilara.utils.deviceintegrity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.prilara.oegvat.R;

public class RootDetectedAlertDialogFragment extends DialogFragment {

    public RootDetectedAlertDialogFragment() {
    }

    /**
     * Not being cancelable means back presses and outside taps leave the dialog open.
     */
    public static RootDetectedAlertDialogFragment newInstance() {
        RootDetectedAlertDialogFragment alertDialog = new RootDetectedAlertDialogFragment();
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps this fragment across configuration changes.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View alertContentView = inflater.inflate(R.layout.dialog_rooted, null);
        builder.setView(alertContentView);

        final AlertDialog dialog = builder.create();

        // Only the cancel button is wired. It finishes the activity and removes its task, so this
        // dialog gives the user no way to continue in the app.
        alertContentView.findViewById(R.id.root_cancel_button).setOnClickListener(v -> requireActivity().finishAndRemoveTask());
        return dialog;
    }
}
