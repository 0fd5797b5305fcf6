/*
 * View binding for dialog_bootloader. bind looks up six required views in a fixed order: button
 * panel, cancel and confirm buttons, container, description and heading. It returns them as public
 * fields alongside the ConstraintLayout root. The first missing view stops the search and is named
 * in a NullPointerException.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class DialogBootloaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Field, constructor and lookup order match. Two ConstraintLayouts and two Buttons share a type,
   * so swapping positional arguments would still compile but assign the wrong views.
   */
  @NonNull
  public final ConstraintLayout bootloaderButtonPanel;

  @NonNull
  public final Button bootloaderCancelButton;

  @NonNull
  public final Button bootloaderConfirmButton;

  @NonNull
  public final ConstraintLayout bootloaderContainer;

  @NonNull
  public final TextView bootloaderDescription;

  @NonNull
  public final TextView bootloaderHead;

  private DialogBootloaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bootloaderButtonPanel, @NonNull Button bootloaderCancelButton,
      @NonNull Button bootloaderConfirmButton, @NonNull ConstraintLayout bootloaderContainer,
      @NonNull TextView bootloaderDescription, @NonNull TextView bootloaderHead) {
    this.rootView = rootView;
    this.bootloaderButtonPanel = bootloaderButtonPanel;
    this.bootloaderCancelButton = bootloaderCancelButton;
    this.bootloaderConfirmButton = bootloaderConfirmButton;
    this.bootloaderContainer = bootloaderContainer;
    this.bootloaderDescription = bootloaderDescription;
    this.bootloaderHead = bootloaderHead;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBootloaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBootloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; the parent supplies layout parameters only.
    View root = inflater.inflate(R.layout.dialog_bootloader, parent, false);
    if (attachToParent) {
      // The parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBootloaderBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception naming its id.
    int id;
    // id tracks the lookup in progress. If the cancel button is missing, the panel lookup has
    // passed, id is R.id.bootloader_cancel_button, and the message names that resource.
    missingId: {
      id = R.id.bootloader_buttonPanel;
      ConstraintLayout bootloaderButtonPanel = ViewBindings.findChildViewById(rootView, id);
      if (bootloaderButtonPanel == null) {
        break missingId;
      }

      id = R.id.bootloader_cancel_button;
      Button bootloaderCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (bootloaderCancelButton == null) {
        break missingId;
      }

      id = R.id.bootloader_confirm_button;
      Button bootloaderConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (bootloaderConfirmButton == null) {
        break missingId;
      }

      id = R.id.bootloader_container;
      ConstraintLayout bootloaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (bootloaderContainer == null) {
        break missingId;
      }

      id = R.id.bootloader_description;
      TextView bootloaderDescription = ViewBindings.findChildViewById(rootView, id);
      if (bootloaderDescription == null) {
        break missingId;
      }

      id = R.id.bootloader_head;
      TextView bootloaderHead = ViewBindings.findChildViewById(rootView, id);
      if (bootloaderHead == null) {
        break missingId;
      }

      // Casts the root; a layout whose root is not a ConstraintLayout fails here with
      // ClassCastException, after all six lookups succeed.
      return new DialogBootloaderBinding((ConstraintLayout) rootView, bootloaderButtonPanel,
          bootloaderCancelButton, bootloaderConfirmButton, bootloaderContainer,
          bootloaderDescription, bootloaderHead);
    }
    // getResourceName turns the numeric id into its full resource name so the message identifies
    // which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
