/*
 * Shows a list dialog of the AuthSelection names and reports the tapped entry to the listener the
 * caller sets before showing it.
 */
package at.prilara.eidappandroid;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import at.prilara.common.AuthSelection;

public class AuthSelectionDialogFragment extends DialogFragment {
    private AuthSelectionDialogFragment.AuthSelectionDialogListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setTitle("Wählen Sie eine Authentifizierungsmethode:")
                .setItems(AuthSelection.getNames(), (dialog, which) -> {
                    if (listener != null) {
                        listener.onAuthSelection(AuthSelection.values()[which]);
                    }
                });

        return builder.create();
    }

    public void setAuthSelectionDialogListener(AuthSelectionDialogFragment.AuthSelectionDialogListener listener) {
        this.listener = listener;
    }

    public interface AuthSelectionDialogListener {
        void onAuthSelection(AuthSelection selection);
    }
}
