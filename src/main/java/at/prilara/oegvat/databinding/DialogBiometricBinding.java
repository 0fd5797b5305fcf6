/*
 * View binding for dialog_biometric, whose only required child is an included fragment layout.
 * bind wraps that include in its own FragmentBiometricBinding, so both layouts are checked in one
 * call. The root is kept as a CoordinatorLayout.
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

public final class DialogBiometricBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FragmentBiometricBinding fragmentBiometricInclude;

  private DialogBiometricBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentBiometricBinding fragmentBiometricInclude) {
    this.rootView = rootView;
    this.fragmentBiometricInclude = fragmentBiometricInclude;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBiometricBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBiometricBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the parent only provides layout parameters.
    View root = inflater.inflate(R.layout.dialog_biometric, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBiometricBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception naming its id.
    int id;
    missingId: {
      id = R.id.fragment_biometric_include;
      // Found as a plain View; FragmentBiometricBinding.bind then works on it as the include's
      // root.
      View fragmentBiometricInclude = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBiometricInclude == null) {
        break missingId;
      }
      // A required view missing inside the include throws from there, not from the labeled block
      // here.
      FragmentBiometricBinding binding_fragmentBiometricInclude = FragmentBiometricBinding.bind(fragmentBiometricInclude);

      // The cast fails with ClassCastException if the root is not a CoordinatorLayout.
      return new DialogBiometricBinding((CoordinatorLayout) rootView,
          binding_fragmentBiometricInclude);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
