/*
 * Shows a non-cancelable warning dialog built from the dialog_bootloader layout, offering either
 * to close the app's task or to dismiss the dialog and continue.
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

public class BootloaderOpenAlertDialogFragment extends DialogFragment {

    public BootloaderOpenAlertDialogFragment() {
    }

    /**
     * Not being cancelable means back presses and outside taps leave the dialog open; only its two
     * buttons close it.
     */
    public static BootloaderOpenAlertDialogFragment newInstance() {
        BootloaderOpenAlertDialogFragment alertDialog = new BootloaderOpenAlertDialogFragment();
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps this fragment across configuration changes instead of
        // recreating it.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View alertContentView = inflater.inflate(R.layout.dialog_bootloader, null);
        builder.setView(alertContentView);

        final AlertDialog dialog = builder.create();

        // Cancel finishes the activity and removes its task, while confirm only dismisses the
        // dialog, so the app carries on.
        alertContentView.findViewById(R.id.bootloader_cancel_button).setOnClickListener(v -> requireActivity().finishAndRemoveTask());
        alertContentView.findViewById(R.id.bootloader_confirm_button).setOnClickListener(v -> dialog.dismiss());

        return dialog;
    }
}
