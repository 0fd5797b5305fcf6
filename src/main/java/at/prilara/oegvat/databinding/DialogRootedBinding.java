/*
 * Binds the dialog_rooted layout, a ConstraintLayout root holding a heading, a description text, a
 * cancel button and two nested ConstraintLayout containers. Callers either inflate the layout here
 * or pass an existing tree to bind. In both cases bind resolves all five views by ID and exposes
 * them as public final fields, or throws naming the first one it could not find.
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

public final class DialogRootedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout rootButtonPanel;

  @NonNull
  public final Button rootCancelButton;

  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final TextView rootDescription;

  @NonNull
  public final TextView rootHead;

  private DialogRootedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout rootButtonPanel, @NonNull Button rootCancelButton,
      @NonNull ConstraintLayout rootContainer, @NonNull TextView rootDescription,
      @NonNull TextView rootHead) {
    this.rootView = rootView;
    this.rootButtonPanel = rootButtonPanel;
    this.rootCancelButton = rootCancelButton;
    this.rootContainer = rootContainer;
    this.rootDescription = rootDescription;
    this.rootHead = rootHead;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRootedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRootedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the parent only supplies layout params; the explicit addView
    // below attaches it when asked and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_rooted, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRootedBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so a missing view can be named in the exception.
    int id;
    // Lookups run in a fixed order, from root_buttonPanel to root_head, and the first null breaks
    // out. If both root_container and root_head were absent, the message would name
    // root_container, since it is checked first.
    missingId: {
      id = R.id.root_buttonPanel;
      ConstraintLayout rootButtonPanel = ViewBindings.findChildViewById(rootView, id);
      if (rootButtonPanel == null) {
        break missingId;
      }

      id = R.id.root_cancel_button;
      Button rootCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (rootCancelButton == null) {
        break missingId;
      }

      id = R.id.root_container;
      ConstraintLayout rootContainer = ViewBindings.findChildViewById(rootView, id);
      if (rootContainer == null) {
        break missingId;
      }

      id = R.id.root_description;
      TextView rootDescription = ViewBindings.findChildViewById(rootView, id);
      if (rootDescription == null) {
        break missingId;
      }

      id = R.id.root_head;
      TextView rootHead = ViewBindings.findChildViewById(rootView, id);
      if (rootHead == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the cast requires the layout's root to be a
      // ConstraintLayout.
      return new DialogRootedBinding((ConstraintLayout) rootView, rootButtonPanel, rootCancelButton,
          rootContainer, rootDescription, rootHead);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
