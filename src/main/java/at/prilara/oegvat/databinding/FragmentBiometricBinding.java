/*
 * Binds the fragment_biometric layout, whose ConstraintLayout root contains a header text, a
 * second text, a logo image and an inner ConstraintLayout. inflate builds the tree and defers to
 * bind. bind resolves the four children by ID in order and turns the first absent one into an
 * exception.
 */
package at.prilara.oegvat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.oegvat.R;

public final class FragmentBiometricBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView aServiceOfText;

  /**
   * Found by ID beneath rootView and stored apart from it; the root itself is exposed only through
   * getRoot.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final ImageView idAustriaLogo;

  private FragmentBiometricBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView aServiceOfText, @NonNull ConstraintLayout constraintLayout,
      @NonNull TextView headerText, @NonNull ImageView idAustriaLogo) {
    this.rootView = rootView;
    this.aServiceOfText = aServiceOfText;
    this.constraintLayout = constraintLayout;
    this.headerText = headerText;
    this.idAustriaLogo = idAustriaLogo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBiometricBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBiometricBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not given to the inflater; parent only lends layout params, and the
    // addView below does any attaching, so parent must be non-null then.
    View root = inflater.inflate(R.layout.fragment_biometric, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBiometricBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so a missing view can be named in the exception.
    int id;
    // id is reassigned before each lookup so that, after a break, it holds the failing ID. The
    // order a_service_of_text, constraintLayout, header_text, id_austria_logo decides which one is
    // reported when several are missing.
    missingId: {
      id = R.id.a_service_of_text;
      TextView aServiceOfText = ViewBindings.findChildViewById(rootView, id);
      if (aServiceOfText == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.header_text;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.id_austria_logo;
      ImageView idAustriaLogo = ViewBindings.findChildViewById(rootView, id);
      if (idAustriaLogo == null) {
        break missingId;
      }

      return new FragmentBiometricBinding((ConstraintLayout) rootView, aServiceOfText,
          constraintLayout, headerText, idAustriaLogo);
    }
    // getResourceName returns a qualified name of the form package:id/name, so the message shows a
    // readable view name instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
