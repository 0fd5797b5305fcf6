/*
 * Holds typed references into the dialog_consent layout: a CoordinatorLayout root and one included
 * consent view. Both inflate overloads end in bind, which looks up the include by ID and hands it
 * to FragmentConsentBinding.bind, so the nested binding's own required views are checked there
 * too.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class DialogConsentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Built from the included subtree, so every consent view is reached through this one field.
   */
  @NonNull
  public final FragmentConsentBinding fragmentConsentInclude;

  private DialogConsentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentConsentBinding fragmentConsentInclude) {
    this.rootView = rootView;
    this.fragmentConsentInclude = fragmentConsentInclude;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take layout params from it;
    // attaching is done by hand below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConsentBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.fragment_consent_include;
      View fragmentConsentInclude = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConsentInclude == null) {
        break missingId;
      }
      FragmentConsentBinding binding_fragmentConsentInclude = FragmentConsentBinding.bind(fragmentConsentInclude);

      return new DialogConsentBinding((CoordinatorLayout) rootView, binding_fragmentConsentInclude
          );
    }
    // Reached only through break, so id still holds the lookup that failed; getResourceName turns
    // it into its qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
